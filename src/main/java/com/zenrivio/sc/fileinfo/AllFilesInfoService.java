/*
 * Keeps an in-memory list of file categories built from a cleaner scan and keeps it current as
 * cleaning tasks finish, notifying observers after each change. On start, a CategoryMerger posted
 * to the worker thread publishes a scanning placeholder for each storage scanner. While the scan
 * runs it repeats every 500 ms, swapping in each scanner's sorted files, their sizes and, for the
 * ext.apk category, APK icons and labels. startClean hands files to the cleaner and lazily starts
 * a CleanUpdater that polls its tasks every 200 ms, brackets affected categories with beginClean
 * and endClean, and applies cleaned sizes or removals. The categories list is guarded by its own
 * monitor; the task list, idle flag and updater reference are guarded by lock.
 */
package com.zenrivio.sc.fileinfo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.cleaner.storage.CategoryScanner;
import com.zenrivio.cleaner.storage.CleanModel.FileEntry;
import com.zenrivio.cleaner.storage.CleanModel.FileStore;
import com.zenrivio.sc.SecurityCenter;
import com.zenrivio.sc.CleanTask;
import com.zenrivio.sc.ScanSession;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AllFilesInfoService extends BaseFilesInfoService implements CleanupListener {

    /**
     * Log tag that gates the merge timing messages.
     */
    private static final String PERFORMANCE_LOG_SWITCH = "SC_SCAN_PERF";
    protected final CategoryRegistry registry = new CategoryRegistry();
    /**
     * Published category states; updateCategory keeps one entry per header name. The list object
     * is also the monitor for every category read and write.
     */
    private List<CategoryState> categories = new ArrayList<CategoryState>();

    /**
     * Orders FileEntry items by size, largest first, and breaks size ties by locale-collated path;
     * a FileEntry sorts before any other object.
     */
    private static class CleanItemComparator implements Comparator<Object>
    {
        @Override
        public int compare(Object arg0, Object arg1) {
            int ret;
            ret = compareSizes(arg0, arg1);
            if (0 == ret)
            {
                ret = compareNames(arg0, arg1);
            }
            return ret;
        }

        /**
         * A null entry or null path is compared as an empty string, so it collates ahead of
         * entries that have a path. A Collator for the default locale is fetched on every call.
         */
        private int compareNames(Object arg0, Object arg1) {
            int ret = 1;
            FileEntry entry0 = (FileEntry) arg0;
            FileEntry entry1 = (FileEntry) arg1;

            String fileName0 = "";
            if (entry0 != null && entry0.path != null)
            {
                fileName0 = entry0.path;
            }

            String fileName1 = "";
            if (entry1 != null && entry1.path != null)
            {
                fileName1 = entry1.path;
            }

            Collator collator = Collator.getInstance(Locale.getDefault());
            ret = collator.compare(fileName0, fileName1);
            return ret;
        }

        private boolean isFileItem(Object item)
        {
            boolean ret = false;
            if (item instanceof FileEntry)
            {
                ret = true;
            }
            return ret;
        }

        /**
         * Example: entries of 10 and 20 bytes give sizeDelta = 20 - 10 = 10, so ret is 1 and the
         * 10-byte entry sorts after the 20-byte one.
         */
        private int compareSizes(Object arg0, Object arg1)
        {
            int ret = 1;
            if (isFileItem(arg0) && isFileItem(arg1))
            {
                long size0 = ((FileEntry) arg0).size;
                long size1 = ((FileEntry) arg1).size;
                long sizeDelta = size1 - size0;
                ret = sizeDelta > 0 ? 1 : sizeDelta < 0 ? -1 : 0;
            }
            else if (isFileItem(arg0) && !isFileItem(arg1))
            {
                ret = -1;
            }
            else if (!isFileItem(arg0) && isFileItem(arg1))
            {
                ret = 1;
            }
            else
            {
                ret = 0;
            }
            return ret;

        }
    }

    /**
     * Calls beginClean on each stored category whose name is in the given set and returns the
     * names that matched; names with no stored category are ignored.
     */
    private List<String> releaseCategories(Set<String> categories2)
    {
        List <String> ret = new ArrayList<String>();
        synchronized (this.categories)
        {
            for(CategoryState cate : this.categories)
            {
                if (categories2.contains(cate.header.name))
                {
                    cate.beginClean();
                    ret.add(cate.header.name);
                }
            }
        }

        return ret;
    }

    /**
     * For every directory key in the cleaner's result, checks each file of every stored category
     * against that key's cleaned list by path, then recomputes the header size of each category in
     * the returned list. A null result gives an empty list and changes nothing.
     */
    private List<String> applyCleanResult(Map<String, List<FileEntry>> cleanResult) {
        List <String> ret = null;
        if (null == cleanResult)
        {
            ret = new ArrayList<String>();
        }
        else
        {
            Set<String> dirs = cleanResult.keySet();
            ret = new ArrayList<String>();
            synchronized (this.categories)
            {
                for(String dirPath : dirs)
                {
                    List<FileEntry> files = cleanResult.get(dirPath);
                    for(CategoryState cate : categories)
                    {
                        // Any directory key at all adds every category name once, so the returned
                        // list covers all categories, not only those where a path matched.
                        if (!ret.contains(cate.header.name))
                        {
                            ret.add(cate.header.name);
                        }

                        Iterator<FileEntry> it = cate.files.iterator();
                        while((it.hasNext()))
                        {
                            FileEntry fileEntry = it.next();
                            if (LogFacade.isLoggable("AllFilesInfoService_Clean", Log.DEBUG))
                            {
                            }

                            // Example: a cleaned entry with the same path and size 0 removes the
                            // stored entry; with size 512 the stored entry stays and its size
                            // becomes 512. The first path match ends the search.
                            for(FileEntry f : files)
                            {
                                if (f.path.equals(fileEntry.path))
                                {
                                    if (f.size <= 0)
                                    {
                                        it.remove();
                                    }
                                    else
                                    {
                                        fileEntry.size = f.size;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                // Runs while the categories monitor is still held, so sizes are recomputed from
                // the file lists just edited.
                for(String c : ret)
                {
                    if (LogFacade.isLoggable("AllFilesInfoService_Clean", Log.DEBUG))
                    {
                        LogFacade.debug("AllFilesInfoService_Clean", "clean, the category is " + c);
                    }
                    updateCategorySize(c);
                }
            }
        }

        return ret;
    }

    /**
     * Counterpart of releaseCategories: calls endClean on each stored category named in the set
     * and returns the matched names.
     */
    private List<String> cleanCategories(Set<String> categories2) {
        List <String> ret = new ArrayList<String>();
        synchronized (this.categories)
        {
            for(CategoryState cate : this.categories)
            {
                if (categories2.contains(cate.header.name))
                {
                    cate.endClean();
                    ret.add(cate.header.name);
                }
            }
        }

        return ret;
    }

    /**
     * Runnable reposted on the worker thread that watches the clean tasks added by startClean. It
     * stops reposting itself only after a pass that sees the idle flag set and no tasks left.
     */
    private class CleanUpdater implements Runnable
    {
        /**
         * Guarded by lock; read as a snapshot so task calls happen outside the lock.
         */
        private List<CleanTask> tasks = new ArrayList<CleanTask>();
        /**
         * Set by a pass that found no running task; the next pass ends the updater only if the
         * task list is then empty.
         */
        private volatile boolean idle = false;

        /**
         * Calls stop() on each task from a snapshot copied under lock, so the lock is not held
         * while the tasks stop.
         */
        private void runTasks()
        {
            List<CleanTask> taskList;
            synchronized (lock)
            {
                taskList = new ArrayList<CleanTask>(tasks);
            }

            for(CleanTask t : taskList)
            {
                t.stop();
            }
        }

        /**
         * Marks the task's categories with beginClean before the task joins the list, then tells
         * observers with a CleanTaskEvent.
         */
        private void addTask(CleanTask task)
        {
            if (LogFacade.isLoggable("AllFilesInfoService", Log.DEBUG))
            {
                LogFacade.debug("AllFilesInfoService_Clean", "addCleanTaskHolder" + task);
            }
            releaseCategories(task.getInitialFiles().keySet());
            synchronized (lock)
            {
                tasks.add(task);
            }
            CleanTaskEvent arg = new CleanTaskEvent(1, task);
            setChanged();
            notifyObservers(arg);
        }

        /**
         * Removes the tasks under lock, then calls endClean on their categories and sends a
         * CleanTaskEvent for each, both outside the lock.
         */
        private void removeTasks(List<CleanTask> tasks2) {
            synchronized (lock)
            {
                for(CleanTask th : tasks2)
                {
                    LogFacade.debug("AllFilesInfoService_Clean", "removeCleanTaskHolder" + th);
                    tasks.remove(th);
                }
            }
            for(CleanTask th : tasks2)
            {
                cleanCategories(th.getInitialFiles().keySet());
            }

            for(CleanTask th : tasks2)
            {
                CleanTaskEvent arg = new CleanTaskEvent(2, th);
                setChanged();
                notifyObservers(arg);
            }
        }

        private boolean isIdle()
        {
            boolean ret = false;
            synchronized (lock)
            {
                ret = idle;
            }
            return ret;
        }

        private void markIdle()
        {
            synchronized (lock)
            {
                idle = true;
            }
        }

        /**
         * Returns true only on the terminating path; every other pass returns false so run()
         * reposts after 200 ms. Example: a pass where every task has finished applies their
         * results, marks idle and removes them; the next pass sees idle with an empty list and
         * ends.
         */
        private boolean doUpdate() {
            boolean ret = true;
            boolean hasRunning = false;
            if (LogFacade.isLoggable("AllFilesInfoService", Log.DEBUG))
            {
                LogFacade.debug("AllFilesInfoService_Clean", "run CleanUpdater start  " + this);
            }
            List<CleanTask> taskHolders;
            synchronized (lock)
            {
                taskHolders = new ArrayList<CleanTask>(tasks);
                if (LogFacade.isLoggable("AllFilesInfoService", Log.DEBUG))
                {
                    LogFacade.debug("AllFilesInfoService_Clean", "the clean taskholder size is " + taskHolders.size());
                }

                // check whether have run once based on idle state and the number of running clean task
                // if no running task is running, just skip and return directly.
                if(isIdle() && taskHolders.size() == 0){
                    if (LogFacade.isLoggable("AllFilesInfoService", Log.DEBUG))
                    {
                        LogFacade.debug("AllFilesInfoService_Clean", "run CleanUpdater terminate  " + this);
                    }
                    // Nulls cleanUpdater under the same lock that startClean holds, so a later
                    // startClean creates and posts a fresh updater.
                    clearCleanUpdater();
                    return ret;
                }else{
                // clear idle state.
                    idle = false;
                }
            }

            // each time update will be processed under a new task holder container.
            List <String> applyedCategoryNames = new ArrayList<String>();
            List <CleanTask> finishedCleans = new ArrayList<CleanTask>();
            for(CleanTask th : taskHolders)
            {
                // A task whose getCleanTask() is non-null still counts as running; one returning
                // null is treated as finished and its cleaned-files map is applied.
                if (null != th.getCleanTask())
                {
                    hasRunning = true;
                }
                else
                {
                    if (LogFacade.isLoggable("AllFilesInfoService", Log.DEBUG))
                    {
                        LogFacade.debug("AllFilesInfoService_Clean", "clean finished!");
                    }

                    List<String> cleaned = applyCleanResult(th.getCleanedFiles());

                    // Merges names across finished tasks without duplicates, so observers get one
                    // event listing each category once.
                    for(String c : cleaned)
                    {
                        if (!applyedCategoryNames.contains(c))
                        {
                            applyedCategoryNames.add(c);
                        }
                    }

                    if (LogFacade.isLoggable("AllFilesInfoService", Log.DEBUG))
                    {
                        LogFacade.debug("AllFilesInfoService_Clean", "clean finished! " + th);
                    }
                    finishedCleans.add(th);
                }
            }

            if (LogFacade.isLoggable("AllFilesInfoService", Log.DEBUG))
            {
                LogFacade.debug("AllFilesInfoService_Clean", "notify categories of " + applyedCategoryNames.size());
            }

            synchronized (lock)
            {
                // mark idle.
                if(!hasRunning){
                    markIdle();
                }
            }

            // Runs after the idle decision, so finished tasks are already gone when the next pass
            // checks for an empty list.
            removeTasks(finishedCleans);
            if (applyedCategoryNames.size() > 0)
            {
                CategoryNamesEvent arg = new CategoryNamesEvent();
                arg.names = applyedCategoryNames;
                setChanged();
                notifyObservers(arg);
            }

            if (LogFacade.isLoggable("AllFilesInfoService", Log.DEBUG))
            {
                LogFacade.debug("AllFilesInfoService_Clean", "run CleanUpdater end");
            }

            ret = false;
            return ret;
        }

        @Override
        public void run() {
            // A false result reposts this same updater through the delayed handler.
            if(!doUpdate())
            {
                postDelayed2(this, 200L);
            }
        }
    };

    /**
     * Monitor for the clean task list, the idle flag and the cleanUpdater reference.
     */
    private Object lock = new Object();
    private volatile CleanUpdater cleanUpdater = null;

    private void clearCleanUpdater()
    {
        synchronized (lock)
        {
            this.cleanUpdater = null;
        }
    }

    /**
     * Sets the priority the base class reads when it creates the worker thread.
     */
    public AllFilesInfoService(Context context, String name) {
        super(context, name);
        priority = Thread.MIN_PRIORITY;
    }

    /**
     * Stores the size computed from the category's current files in its header; does nothing if
     * the category or its header name is missing.
     */
    private void updateCategorySize(String category)
    {
        synchronized (categories)
        {
            CategoryState cate = findCategory(category);
            if (null != cate && null != cate.header && null != cate.header.name)
            {
                cate.header.size = cate.getSize();
            }
        }
    }

    /**
     * Returns 0 for an unknown category; otherwise recomputes the size from the files rather than
     * reading header.size.
     */
    public long getCategorySize(String category)
    {
        long ret = 0;
        synchronized (categories)
        {
            CategoryState cate = this.findCategory(category);
            if (null != cate)
            {
                ret = cate.getSize();
            }
        }
        return ret;
    }

    /**
     * Reads the icon from the archive through PackageManager.getPackageArchiveInfo. Returns null
     * for an empty or non-.apk path, an unreadable archive, or any Throwable, which is logged at
     * verbose level.
     */
    public android.graphics.drawable.Drawable getApkIcon(String apkPath)
    {
        android.graphics.drawable.Drawable ret = null;
        if (!TextUtils.isEmpty(apkPath) && apkPath.endsWith(".apk"))
        {
            try
            {
                android.content.pm.PackageManager pm = this.context.getPackageManager();
                if (null != pm)
                {
                    android.content.pm.PackageInfo pkgInfo = pm.getPackageArchiveInfo(apkPath, 0);
                    if (null != pkgInfo && null != pkgInfo.applicationInfo)
                    {
                        ret = pkgInfo.applicationInfo.loadIcon(pm);
                    }
                }
            }
            catch(Throwable t)
            {
                LogFacade.verbose("AllFilesInfoService_Merge", "exception happened!", t);
            }

        }

        return ret;
    }

    /**
     * Same lookup as getApkIcon but for the label; failures give null without logging.
     */
    public String getApkLabel(String apkPath)
    {
        CharSequence ret = null;
        if (!TextUtils.isEmpty(apkPath) && apkPath.endsWith(".apk"))
        {
            try
            {
                android.content.pm.PackageManager pm = this.context.getPackageManager();
                if (null != pm)
                {
                    android.content.pm.PackageInfo pkgInfo = pm.getPackageArchiveInfo(apkPath, 0);
                    if (null != pkgInfo && null != pkgInfo.applicationInfo)
                    {
                        ret = pkgInfo.applicationInfo.loadLabel(pm);
                    }
                }
            }
            catch(Throwable t)
            {
            }
        }

        String strRet = (null != ret ? ret.toString() : null);
        return strRet;
    }

    /**
     * Starts the clean through the cleaner first, then adds the task under lock. Holding lock
     * across the null check, creation, addTask and post means a terminating doUpdate cannot clear
     * the updater between the check and the added task, and the updater is posted only when newly
     * created.
     */
    public CleanTask startClean(Map<String, List<FileEntry>> cleaningFiles)
    {
        CleanTask task = SecurityCenter.getInstance(this.context.getApplicationContext()).getCleaner().startClean(cleaningFiles, null);
        boolean needStart = false;

        synchronized (lock)
        {
            if (null == this.cleanUpdater)
            {
                needStart = true;
                this.cleanUpdater = new CleanUpdater();
            }
            cleanUpdater.addTask(task);
            if (needStart)
            {
                post(this.cleanUpdater);
            }
        }

        return task;
    }

    /**
     * Runnable that copies scan results into the published categories while the storage scanner
     * runs, reposting itself every 500 ms until the scanner reports finished.
     */
    private class CategoryMerger implements Runnable
    {
        /**
         * This merger's latest state per scanner name, starting with the scanning placeholders.
         */
        final HashMap<String, CategoryState> categoriesByName = new HashMap<String, CategoryState>();
        /**
         * Maps each file path to the names of the merged categories that list it.
         */
        final HashMap<String, List<String>> categoryPaths = new HashMap<String, List<String>>();
        private final ScanSession scanResult;
        private volatile boolean stopped;

        /**
         * Publishes the placeholders on the calling thread, before the merger is first posted.
         */
        private CategoryMerger(ScanSession scanResult)
        {
            super();
            this.scanResult = scanResult;
            loadInitialCategories();
        }

        /**
         * Replaces placeholders for scanners no longer pending, publishes the changed categories,
         * then sends a size event. The paused argument is not read here.
         */
        private void mergeScanResult(ScanSession scanResult, boolean paused)
        {
            if ((null != scanResult
                    && null != scanResult.storages))
            {
                List<String> categoryNames = new ArrayList<String>();

                for (CategoryScanner scanner : scanResult.storages)
                {
                    String name = scanner.getName();

                    // Pending scanners are skipped on this pass and checked again on the next one.
                    boolean pending = SecurityCenter.getInstance(context).getCleaner().isScanPending(name);

                    if (!pending)
                    {
                    	CategoryState category = categoriesByName.get(name);
                        // Only a name whose stored state still reports scanning gets a fresh
                        // state; other names are left as they are on this pass.
                        if (category != null && category.isScanning())
                        {
                            category = new CategoryState();
                            categoriesByName.put(name, category);
                        }
                        else
                        {
                            continue;
                        }

						List<FileEntry> files = scanner.getFiles();
						category.files = files;
						category.header = new CategoryHeader(name);
						// pending is false in this branch, so the new header is not marked
						// scanning.
						category.header.scanning = pending;
						categoryNames.add(name);

						for(FileEntry item : category.files)
						{
							List<String> paths = categoryPaths.get(item.path);
							if (null == paths)
							{
							    paths = new ArrayList<String>();
							    categoryPaths.put(item.path, paths);
							}

							paths.add(category.header.name);
						}

						if (LogFacade.isLoggable("AllFilesInfoService_Merge", Log.DEBUG))
						{
							LogFacade.debug("AllFilesInfoService_Merge", "the category name is " + name);
						}

						// Only the ext.apk category loads icons and labels, which opens each
						// archive through PackageManager on this thread.
						if (android.text.TextUtils.equals(name, "ext.apk")){
							loadCategoryEntries(category);
						}

						// Sorts the category's file list largest first, ties by path.
						Collections.sort(category.files, new CleanItemComparator());
                    }
                }

                // This block only writes log messages.
                if (categoryNames.size() > 0 && categoriesByName.size() > 0)
                {
                    if (LogFacade.isLoggable(PERFORMANCE_LOG_SWITCH, Log.DEBUG))
                    {
                        LogFacade.debug(PERFORMANCE_LOG_SWITCH, "Merging:" +
                                android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()));
                    }
                    if (LogFacade.isLoggable(PERFORMANCE_LOG_SWITCH, Log.DEBUG))
                    {
                        LogFacade.debug(PERFORMANCE_LOG_SWITCH, "Merging finish:" + 
                                android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()));
                    }

                    if (LogFacade.isLoggable("AllFilesInfoService_Merge", Log.DEBUG))
                    {
                        LogFacade.debug("AllFilesInfoService_Merge", "update category of " + categoryNames.size());
                    }
                }

                for(String category : categoryNames)
                {
                    if (LogFacade.isLoggable("AllFilesInfoService_Merge", Log.DEBUG))
                    {
                        LogFacade.debug("AllFilesInfoService_Merge", "update category of " + category);
                    }
                    // Stores the size computed from the merged files in the header, then publishes
                    // a new CategoryState built from it through updateCategory.
                    CategoryState c = categoriesByName.get(category);
                    c.header.size = c.getSize();
                    c = new CategoryState(c);
                    updateCategory(c);
                }

                if (categoryNames.size() > 0)
                {
                    CategoryNamesEvent arg = new CategoryNamesEvent();
                    arg.names = categoryNames;
                    if (LogFacade.isLoggable("AllFilesInfoService", Log.DEBUG))
                    {
                        LogFacade.debug("AllFilesInfoService", "notify categories" + arg.names.size());
                    }
                    setChanged();
                    notifyObservers(arg);
                }


                // Sent on every pass, even when no category was merged, with each scanner's
                // reported size keyed by its name.
                HashMap<String, Long> sizes = new HashMap<String, Long>();
                if ( null != scanResult && null != scanResult.storages)
                {
                    for (CategoryScanner scanner : scanResult.storages)
                    {
                        sizes.put(scanner.getName(), scanner.getSize());
                    }
                }

                SizeUpdateEvent arg = new SizeUpdateEvent(getCurrentStorage());
                arg.sizes = sizes;
                setChanged();
                notifyObservers(arg);

            }
        }

        /**
         * Publishes a placeholder marked scanning for every storage scanner and records it in
         * categoriesByName; observers get one event listing all the names.
         */
        private void loadInitialCategories()
        {
            List<String> xx = new ArrayList<String>();
            for (CategoryScanner scanner : scanResult.storages)
            {
                CategoryState cs = new CategoryState(scanner.getName());

                cs.header.scanning = true;
                updateCategory(cs);

                xx.add(scanner.getName());
                categoriesByName.put(scanner.getName(), cs);
            }
            if (xx.size() > 0)
            {
                CategoryNamesEvent arg = new CategoryNamesEvent();
                arg.names = xx;
                setChanged();
                notifyObservers(arg);
            }
        }

        private FileStore getStorage()
        {
            return scanResult.getState();
        }

        /**
         * Clearing mergeUpdater makes getCurrentStorage return null from then on; stopped makes
         * later runs of this merger do nothing.
         */
        public void stop() {
            this.stopped = true;
            mergeUpdater = null;
        }

        /**
         * The repost is scheduled before merging. On the finishing pass stop() runs first, so that
         * final merge is passed stopped as true.
         */
        @Override
        public void run() {
            final ScanSession scanResult = this.scanResult;
            if (!this.stopped)
            {
                // 5 is the scanner's finished status
                if (scanResult.storageScanner != null && scanResult.storageScanner.getStatus() != 5)
                {
                    postDelayed2(this, 500);
                }
                else
                {
                    stop();
                }

                if (null != scanResult)
                {
                    mergeScanResult(scanResult, this.stopped);
                }
            }
        }
    }

    /**
     * Volatile so getCurrentStorage can read it from any thread.
     */
    private volatile CategoryMerger mergeUpdater = null;

    /**
     * Fills apkEntries keyed by path, skipping entries with an empty path; an unreadable archive
     * is stored with a null icon or label.
     */
    public void loadCategoryEntries(CategoryState cate)
    {
        for(FileEntry item : cate.files)
        {
            if (TextUtils.isEmpty(item.path))
            {
                continue;
            }
            ApkEntry entry = new ApkEntry();
            entry.icon = this.getApkIcon(item.path);
            entry.label = this.getApkLabel(item.path);

            if (LogFacade.isLoggable("AllFilesInfoService_Merge", Log.DEBUG))
            {
                LogFacade.debug("AllFilesInfoService_Merge", "path is " + item.path);
                LogFacade.debug("AllFilesInfoService_Merge", "icon is " + entry.icon);
            }
            cate.apkEntries.put(item.path, entry);
        }
    }


    /**
     * Takes the cleaner's scan session and posts a merger for it; the merger's constructor
     * publishes the placeholders here.
     */
    @Override
    protected void onStart() {
        ScanSession scanResult = SecurityCenter.getInstance(this.context).getCleaner().getScanSession();
        mergeUpdater = new CategoryMerger(scanResult);
        post(mergeUpdater);
    }

    /**
     * Stops the scan, then calls stop() on every clean task known to the current updater, read
     * under lock.
     */
    @Override
    protected void onStop() {
        SecurityCenter.getInstance(this.context).getCleaner().stopScan();
        CleanUpdater cu;
        synchronized (lock)
        {
            cu = this.cleanUpdater;
        }
        if (null != cu)
        {
            cu.runTasks();
        }
    }

    /**
     * Later start() calls land here; the refresh is posted so it runs on the worker thread.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // refresh the categories on the worker thread
        this.post(new Runnable() {

            @Override
            public void run() {
                refreshCategories();
            }
        });

    }
    /**
     * Calls refresh on each non-null category while holding the categories monitor.
     */
    private void refreshCategories() {
        synchronized (categories)
        {
            if (null != this.categories && this.categories.size() > 0)
            {
                for(CategoryState cate : categories)
                {
                    if (null != cate)
                    {
                        cate.refresh();
                    }
                }
            }
        }
    }
    /**
     * Reads the volatile field once, so a concurrent stop() cannot null it between the check and
     * the call.
     */
    public FileStore getCurrentStorage()
    {
        FileStore ret = null;
        CategoryMerger updater = this.mergeUpdater;
        if (null != updater)
        {
            ret = updater.getStorage();
        }
        return ret;
    }

    /**
     * Returns a new CategoryState built from the stored one, or null when no category matches.
     */
    public CategoryState getCategory(String name)
    {
        CategoryState ret = null;
        synchronized (categories)
        {
            CategoryState cate = this.findCategory(name);
            if (null != cate)
            {
                ret = new CategoryState(cate);
            }
        }
        return ret;
    }

    /**
     * Returns the first stored state whose matches(name) is true. Callers may already hold the
     * monitor, and it is reentrant.
     */
    private CategoryState findCategory(String name) {
        CategoryState ret = null;
        synchronized (categories)
        {
            for(CategoryState item : categories)
            {
                if (item.matches(name))
                {
                    ret = item;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Replaces the stored state with the same header name, or adds the state when no name matches.
     */
    private void updateCategory(CategoryState cate) {
        synchronized (categories)
        {
            Iterator<CategoryState> iterator = categories.iterator();
            while (iterator.hasNext())
            {
                CategoryState item = iterator.next();
                if(null != item
                        && null != item.header
                        && null != item.header.name
                        && null != cate
                        && null != cate.header
                        && null != cate.header.name)
                {
                    if (android.text.TextUtils.equals(item.header.name, cate.header.name))
                    {
                        // The new state takes the stored entry's data before that entry is
                        // removed. It is then appended at the end, so list order follows the most
                        // recent update.
                        cate.setData(item.header.data.get());
                        iterator.remove();
                        break;
                    }
                }
            }
            categories.add(cate);
        }
    }
}
