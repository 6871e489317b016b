/*
 * Keeps a single process-wide manager that finds device photos and videos not yet recorded in the
 * backup store and uploads chosen ones on a fixed-size thread pool. rescanMedia prunes finished or
 * idle entries, then scanMedia and loadFileInfo fill fileInfos for four media types. startBackup
 * queues a task that creates or reuses a FileBackup, moves the FileInfo to its final state and
 * removes its own future. When no futures remain, a summary toast is posted. fileInfos,
 * fileBackups and futures share one integer key per file, and releaseInstance cancels and clears
 * everything.
 */
package com.ixsarix.backup;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

import com.zenrivio.resources.ResourceIds;
import com.zenrivio.notificationtray.NotificationHelperService;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MediaBackupStore;
import com.ixsarix.activities.BackupCallback;
import com.ixsarix.core.BackupCanceller;
import com.ixsarix.fragments.UploadMediaMenuFragment;
import com.ixsarix.managers.StateListener;
import com.ixsarix.utils.StringUtils;
import com.intel.android.logging.LogFacade;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FileUploadManager
{
    private static final String TAG = "FileUploadManager";

    /**
     * Taken from the application context and used for both the scan query and the per-row detail
     * query.
     */
    private ContentResolver contentResolver;

    /**
     * Read and replaced only inside static synchronized methods, so creation and release are
     * serialized.
     */
    private static FileUploadManager instance = null;

    /**
     * A fixed pool of maxConcurrent threads: at most that many uploads run at once, and further
     * submissions wait in the pool's queue.
     */
    private ExecutorService executor;
    /**
     * 0 before any scan, 1 while rescanMedia runs, 2 after it; each change is also pushed to the
     * state listener.
     */
    private int status = 0;
    /**
     * Key is the data type code's digits followed by the media row id; holds every file offered
     * for upload.
     */
    private Hashtable<Integer, FileInfo> fileInfos = new Hashtable<Integer, FileInfo>(10);
    /**
     * A FileBackup stays here after a cancel or an error, so a later startBackup reuses it instead
     * of building a new one.
     */
    private Hashtable<Integer, FileBackup> fileBackups = new Hashtable<Integer, FileBackup>(10);
    /**
     * One entry per submitted task that has neither finished nor been cancelled; an empty table is
     * how the manager decides it is idle.
     */
    private Hashtable<Integer, Future<?>> futures = new Hashtable<Integer, Future<?>>(10);

    /**
     * Rebuilt in setListeners2; upload tasks and UI notifications read the listener through this
     * reference.
     */
    WeakReference<BackupCallback> activityRef = new WeakReference<BackupCallback>(null);
    WeakReference<StateListener> managerRef = new WeakReference<StateListener>(null);

    private Context appContext;
    private MediaBackupStore mediaStore;
    /**
     * Strong references set next to the weak ones; clearListeners and recycle2 null only these.
     */
    private BackupCallback activityListener;
    private StateListener managerListener;

    /**
     * Successful uploads since the last summary; notifyUploadFinished resets both to zero.
     */
    private int photoCount = 0;
    private int videoCount = 0;

    private int maxConcurrent = 1;
    
    /**
     * Reset at the start of each scanMedia; the scan loop stops as soon as it reports cancelled.
     */
    private BackupCanceller cancellationToken;
    
    /**
     * Only the application context is kept, so the singleton holds no reference to the context
     * passed in.
     */
    private FileUploadManager(Context pContext)
    {
        cancellationToken = new BackupCanceller();
        appContext = pContext.getApplicationContext();
        mediaStore = MediaBackupStore.getInstance(appContext);
        contentResolver = appContext.getContentResolver();

        // The pool size is read once here; a later configuration change does not resize the
        // existing pool.
        maxConcurrent = ConfigManager.getInstance(appContext).getIntConfig(
                ConfigManager.Configuration.MAX_CONCUR_MEDIA_UPLOAD);

        executor = Executors.newFixedThreadPool(maxConcurrent);
    }

    /**
     * Creates the manager on first call only, but every call replaces both listeners, so callbacks
     * go to the most recent caller.
     */
    public static synchronized FileUploadManager getInstance(Context pContext,
            BackupCallback pActivityListener, StateListener pManagerListener)
    {
        if (instance == null)
        {
            instance = new FileUploadManager(pContext);
        }

        instance.setListeners2(pActivityListener, pManagerListener);
        return instance;

    }

    /**
     * The stored activity listener is cast to UploadMediaMenuFragment, so it must be that type or
     * null. Listeners are cleared before recycle2 cancels the uploads, and the next getInstance
     * then builds a new manager with a new pool.
     */
    public static synchronized void releaseInstance()
    {
        if (null != instance)
        {
            UploadMediaMenuFragment mediaActivity = (UploadMediaMenuFragment) instance.activityListener;

            if (mediaActivity != null)
            {
                mediaActivity.finishActivityForcibly();
            }
            clearListeners();

            instance.recycle2();
            instance = null;
        }

        LogFacade.debug(TAG, "setInstanceToNull()");
    }

    /**
     * Walks every row of the type's content URI, reading column 0 as the row id. Rows the store
     * already holds for that type and row text are skipped; the others go to loadFileInfo.
     */
    private void scanMedia(DataTypes pDataType)
    {
        String subString;
        Cursor cur = contentResolver.query(pDataType.mUri, pDataType.mstrColsForHash, null, null,
                null);
        // Resetting before the loop keeps an earlier cancellation from stopping this scan.
        cancellationToken.reset();
        try
        {
            if (cur != null && cur.moveToFirst())
            {
                while (!cur.isAfterLast() && !cancellationToken.isCancelled())
                {
                    subString = pDataType.getRowText(appContext, cur);
                    int id = cur.getInt(0);
                    if (!mediaStore.isStored(id, pDataType.mnType, subString))
                    {
                        loadFileInfo(pDataType, id, subString);
                    }

                    cur.moveToNext();
                }
            }
        }
        finally
        {
            // The cursor is closed even when the loop throws.
            if (cur != null)
            {
                cur.close();
            }
        }
    }

    /**
     * Runs a second query for one row to get path, display name and date taken. A FileInfo is
     * added only when the path is not under /system, the name is non-empty and the file size is
     * above zero. Files already in fileInfos are not queried again.
     */
    private void loadFileInfo(DataTypes pDataType, int pId, String pHash)
    {
        // Joins the type code and row id as text, e.g. type code 1 and id 42 give "142", hence
        // 142; a joined value beyond int range makes parseInt throw NumberFormatException.
        int fileKey = Integer.parseInt("" + pDataType.mnType + pId);
        FileInfo fi = fileInfos.get(fileKey);
        if (fi == null)
        {
            Cursor cur = contentResolver.query(pDataType.mUri, new String[] { "_data",
                    "_display_name", "datetaken" }, "_id=" + pId, null, null);

            if (cur != null)
            {
                Hashtable<Integer, FileInfo> infos = fileInfos;
                try
                {
                    if (cur.moveToFirst())
                    {
                        if (!cur.getString(0).startsWith("/system"))
                        {
                            if (cur.getString(1) != null && cur.getString(1).length() > 0)
                            {
                                FileInfo finfo = new FileInfo(fileKey, pDataType,
                                        cur.getString(1), cur.getString(0), pHash, cur.getLong(2));
                                if (finfo.getFileSize() > 0)
                                {
                                    infos.put(fileKey, finfo);
                                }
                            }
                        }
                    }
                }
                finally
                {
                    cur.close();
                }

            }
        }
    }

    /**
     * Only the strong fields are cleared; activityRef and managerRef keep their referents until
     * setListeners2 replaces them.
     */
    public static synchronized void clearListeners()
    {
        if (null != instance)
        {
            LogFacade.debug(TAG, "setListenersToNull()");
            instance.activityListener = null;
            instance.managerListener = null;
        }
    }

    /**
     * Cancels each known file's upload and frees its thumbnail before both maps are emptied.
     * futures entries are removed only by cancelBackup or by finishing tasks.
     */
    private synchronized void recycle2()
    {
        LogFacade.debug(TAG, "recycle()");

        activityListener = null;
        managerListener = null;
        Enumeration<Integer> enumeration = fileInfos.keys();
        while (enumeration.hasMoreElements())
        {
            Integer id = (Integer) enumeration.nextElement();
            cancelBackup(id);
            FileInfo fi = fileInfos.get(id);
            if (fi != null)
            {
                fi.recycleThumbnail();
            }
        }

        fileInfos.clear();
        fileBackups.clear();
    }

    /**
     * Runs only when at least one upload succeeded since the last summary. If the successes equal
     * the number of listed files, the "all new" text is used. Otherwise, e.g. 3 photos and 1 video
     * out of 10 files, the template gets "3", the photo plural, "1" and the video plural.
     */
    private void notifyUploadFinished()
    {
        if (null != appContext && 0 != videoCount + photoCount)
        {

            String title = "";
            if (videoCount + photoCount == this.fileInfos.size())
            {
                title = appContext.getString(ResourceIds.string.ws_uploadmedia_finish_upload_allnew);
            }
            else
            {
                String photos = appContext.getResources().getQuantityString(
                        ResourceIds.plurals.ws_media_photo, photoCount);
                String videos = appContext.getResources().getQuantityString(
                        ResourceIds.plurals.ws_media_video, videoCount);
                title = StringUtils
                        .formatTemplate(
                                appContext
                                        .getString(ResourceIds.string.ws_uploadmedia_finish_upload_selected),
                                new String[] { String.valueOf(photoCount), photos,
                                        String.valueOf(videoCount), videos });

            }
            // Counters are zeroed before the notification is built, so the next batch counts from
            // zero even if sending fails.
            videoCount = 0;
            photoCount = 0;
            NotificationHelperService.NotificationBuilder notificationBuilder = new NotificationHelperService.NotificationBuilder(
                    appContext, 0);
            notificationBuilder.setToastText(title);
            PendingIntent px = notificationBuilder.build();

            try
            {
                if (null != px)
                {
                    // A cancelled PendingIntent is logged, not rethrown, so the finishing upload
                    // task is not disturbed.
                    px.send();
                }
            }
            catch (PendingIntent.CanceledException e)
            {
                LogFacade.warn(TAG, "", e);
            }
        }
    }

    /**
     * The new value is stored before the listener hears of it, so a listener calling getStatus
     * sees the same value.
     */
    private void setStatus(int pStatus)
    {
        status = pStatus;
        if (managerRef != null)
        {
            StateListener ml = managerRef.get();
            if (ml != null)
            {
                ml.onStateChanged(pStatus);
            }
        }
    }

    /**
     * Counts by the file's video flag; an id no longer in fileInfos is not counted.
     */
    private void addUploadStatistic(int pId)
    {
        if (LogFacade.isLoggable(TAG, Log.DEBUG))
        {
            LogFacade.debug(TAG, "AddUploadStatistic() nId:" + pId);
        }

        FileInfo fileInfo = fileInfos.get(pId);
        if (null != fileInfo)
        {
            if (fileInfo.isVideo())
            {
                ++videoCount;
            }
            else
            {
                ++photoCount;
            }
            if (LogFacade.isLoggable(TAG, Log.DEBUG))
            {
                LogFacade.debug(TAG, "AddUploadStatistic() video:" + videoCount + " photo:"
                        + photoCount);
            }
        }
    }

    /**
     * Returns null for unknown ids; otherwise FileInfo supplies the thumbnail using the
     * application context.
     */
    public Bitmap getThumbnail(int pId)
    {
        FileInfo fi = fileInfos.get(pId);
        if (fi != null)
        {
            return fi.getThumbnail(appContext);
        }
        return null;
    }

    /**
     * Rebinds each outstanding FileBackup to the new activity listener, so uploads started under
     * an earlier screen report progress to the current one.
     */
    protected void setListeners2(BackupCallback pActivityListener, StateListener pManagerListener)
    {
        activityListener = pActivityListener;
        managerListener = pManagerListener;

        activityRef = new WeakReference<BackupCallback>(activityListener);
        managerRef = new WeakReference<StateListener>(managerListener);
        Enumeration<Integer> enumeration = fileBackups.keys();
        while (enumeration.hasMoreElements())
        {
            Integer id = (Integer) enumeration.nextElement();
            FileBackup filebackup = fileBackups.get(id);
            filebackup.setProgressDisplayer(activityRef.get());
            LogFacade.debug(TAG, "setListeners()");
        }
    }

    /**
     * Passes the file's typeCode, not its key, to the activity listener.
     */
    public void notifyFileUpdate(FileInfo pFileInfo)
    {
        BackupCallback activityListener = activityRef.get();
        if (activityListener != null)
        {
            activityListener.onFileStatusChanged(pFileInfo.typeCode);
        }
    }

    /**
     * Unknown ids get the "no media" resource string instead of null.
     */
    public String getFileName(int pId)
    {
        FileInfo fi = fileInfos.get(pId);
        if (fi != null)
        {
            return fi.getName();
        }
        else
        {
            return appContext.getString(ResourceIds.string.ws_uploadmedia_no_media);
        }
    }

    /**
     * -1 marks an unknown id.
     */
    public int getFileType(int pId)
    {
        FileInfo fi = fileInfos.get(pId);
        if (fi != null)
        {
            return fi.getType();
        }
        else
        {
            return -1;
        }
    }

    /**
     * Backups that are not sending or cancelling, or whose file is gone, are dropped, as are file
     * entries that are idle, succeeded or unavailable. Queued and running files keep their state,
     * and the scans below re-add idle files the store still lacks. Being synchronized, it cannot
     * overlap getFileIds or recycle2.
     */
    public synchronized void rescanMedia()
    {
        setStatus(1);
        Enumeration<Integer> enumeration = fileBackups.keys();
        while (enumeration.hasMoreElements())
        {
            Integer id = (Integer) enumeration.nextElement();
            FileBackup filebackup = fileBackups.get(id);
            if (!filebackup.isSendingData() && !filebackup.isCancelling())
            {
                fileBackups.remove(id);
            }
            if (!filebackup.isFileAvailable())
            {
                fileBackups.remove(id);
            }
        }
        enumeration = fileInfos.keys();
        while (enumeration.hasMoreElements())
        {
            Integer id = (Integer) enumeration.nextElement();
            FileInfo finfo = fileInfos.get(id);
            if (finfo.isIdle() || finfo.isSuccess())
            {
                fileInfos.remove(id);
            }
            if (!finfo.isAvailable())
            {
                fileInfos.remove(id);
            }
        }
        // Scanned in this fixed order; each scan resets the cancellation token again.
        scanMedia(DataTypes.PHOTOS);
        scanMedia(DataTypes.PHOTOS_MC);
        scanMedia(DataTypes.VIDEOS);
        scanMedia(DataTypes.VIDEOS_MC);
        setStatus(2);
    }

    public int getStatus()
    {
        return status;
    }

    public long getDateTaken(int pId)
    {
        FileInfo fi = fileInfos.get(pId);
        if (fi != null)
        {
            return fi.getTimestamp();
        }
        return 0;
    }

    public long getFileSize(int pId)
    {
        FileInfo fi = fileInfos.get(pId);
        if (fi != null)
        {
            return fi.getFileSize();
        }
        return 0;
    }

    /**
     * The array is sized from the table's current size; synchronized so rescanMedia cannot change
     * the table mid-copy.
     */
    public synchronized int[] getFileIds()
    {
        Enumeration<Integer> enumeration = fileInfos.keys();
        int[] ids = new int[fileInfos.size()];
        int i = 0;
        while (enumeration.hasMoreElements())
        {
            ids[i] = enumeration.nextElement();
            if (LogFacade.isLoggable(TAG, Log.DEBUG))
            {
                Integer ikey = ids[i];
                FileInfo finfo = fileInfos.get(ikey);
                LogFacade.debug(TAG, "Id: " + ids[i] + " file found: " + finfo.path + "/"
                        + finfo.name);
            }
            i++;
        }

        return ids;
    }

    /**
     * Videos are logged and skipped; only non-video files reach startBackup.
     */
    public void backupPhoto(int pId)
    {
        FileInfo fi = (FileInfo) fileInfos.get(pId);
        if (fi != null)
        {
            if (fi.isVideo())
            {
                if (LogFacade.isLoggable(TAG, Log.DEBUG))
                {
                    LogFacade.debug(TAG, "Not backing up video file! + " + fi.name);
                }
            }
            else
            {
                startBackup(pId);
            }
        }
    }

    /**
     * Only with no queued or running task are the four stored types reset, so the next rescan
     * offers every file again.
     */
    public boolean resetStorageIfIdle()
    {
        boolean isIdle = futures.size() == 0;
        if (isIdle)
        {
            mediaStore.reset(DataTypes.PHOTOS.mnType);
            mediaStore.reset(DataTypes.PHOTOS_MC.mnType);
            mediaStore.reset(DataTypes.VIDEOS.mnType);
            mediaStore.reset(DataTypes.VIDEOS_MC.mnType);
        }
        return isIdle;
    }

    /**
     * Only an idle FileInfo is submitted, so repeated calls for a queued or running file do
     * nothing. It is marked waiting and the UI notified before submission, so the file shows as
     * queued at once.
     */
    public void startBackup(final int pId)
    {
        if (LogFacade.isLoggable(TAG, Log.DEBUG))
        {
            LogFacade.debug(TAG, "Backing up file! + " + pId);
        }
        final Integer fileIdKey = pId;
        final FileInfo info = fileInfos.get(fileIdKey);
        // Only submit it if we are not busy!
        if (info != null && info.isIdle())
        {
            info.setWaitingForResource(true);
            notifyFileUpdate(info);
            Future<?> future = executor.submit(new Runnable() {
                @Override
                public void run()
                {
                    // Cleared once a pool thread picks the task up, so status queries switch from
                    // the FileInfo to the FileBackup.
                    info.setWaitingForResource(false);
                    FileBackup filebackup = fileBackups.get(fileIdKey);
                    if (filebackup == null)
                    {
                        filebackup = new FileBackup(appContext, info, activityRef.get());
                        fileBackups.put(fileIdKey, filebackup);
                    }

                    filebackup.backupData2();
                    // Finished means success and a statistic count; a missing file marks both
                    // objects not-found; an error puts the file back to idle so it can be started
                    // again.
                    if (filebackup.isFinished())
                    {
                        if (LogFacade.isLoggable(TAG, Log.DEBUG))
                        {
                            LogFacade.debug(TAG, "Backing up file success ! + " + pId);
                        }
                        info.setSuccess();
                        addUploadStatistic(pId);
                    }
                    else if (!filebackup.isFileAvailable())
                    {
                        info.setFileNotFound();
                        filebackup.markFileNotFound();
                    }
                    else if (filebackup.hasError())
                    {
                        info.setIdle();
                    }

                    // Only a cancelled or failed backup is kept, so a retry resumes with the same
                    // object.
                    if (!filebackup.isCancelled() && !filebackup.hasError())
                    {
                        fileBackups.remove(fileIdKey);
                    }

                    notifyFileUpdate(info);

                    // The future is removed before hasPendingBackups is checked, so the last task
                    // to finish sees zero and posts the summary.
                    futures.remove(fileIdKey);

                    if (!hasPendingBackups())
                    {
                        LogFacade.debug(TAG, "Backing up file all finished ! ");
                        notifyUploadFinished();
                    }
                }
            });
            futures.put(fileIdKey, future);
        }
    }

    /**
     * True while any submitted task has not yet finished or been cancelled.
     */
    public boolean hasPendingBackups()
    {
        return futures.size() != 0;
    }

    /**
     * A queued file reports its FileInfo text; otherwise the FileBackup's text wins, then the
     * FileInfo's, and an unknown id gives an empty string.
     */
    public String getBackupStatus(int pId)
    {
        if (LogFacade.isLoggable(TAG, Log.DEBUG))
        {
            LogFacade.debug(TAG, "getBackupStatus : " + pId);
        }
        FileInfo info = fileInfos.get(pId);
        String result = "";
        if (info != null && info.isWaitingForResource())
        {
            result = info.getStatusText(appContext);
        }
        else
        {
            FileBackup backupFile = fileBackups.get(pId);
            if (backupFile != null)
            {
                result = backupFile.getStatusText();
            }
            else if (info != null)
            {
                result = info.getStatusText(appContext);
            }
        }
        return result;
    }

    /**
     * False for unknown ids as well as for files that have not succeeded.
     */
    public boolean isDone(int pId)
    {
        boolean isSuccess = false;
        FileInfo info = fileInfos.get(pId);
        if (info != null)
        {
            isSuccess = info.isSuccess();
        }
        return isSuccess;
    }

    /**
     * True while the file waits in the pool queue or its FileBackup reports busy; false for
     * unknown ids.
     */
    public boolean isUploaded(int pId)
    {
        boolean isBusy = false;
        FileInfo info = fileInfos.get(pId);
        if (info != null && info.isWaitingForResource())
        {
            isBusy = true;
        }
        else
        {
            FileBackup backupFile = fileBackups.get(pId);
            if (backupFile != null)
            {
                isBusy = backupFile.isBusy();
            }
        }
        return isBusy;
    }

    /**
     * Returns true only while the file is waiting for a pool thread.
     */
    public boolean hasUploadedFile(int pId)
    {
        boolean isSuccess = false;
        FileInfo info = fileInfos.get(pId);
        if (info != null && info.isWaitingForResource())
        {
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * First asks any existing FileBackup to stop, then cancels the future without interrupting.
     * The future counts as cancelled unless its task already completed or was cancelled. Only then
     * is the future removed and the file set back to idle.
     */
    public void cancelBackup(int pId)
    {
        final Integer fileId = pId;
        if (LogFacade.isLoggable(TAG, Log.DEBUG))
        {
            LogFacade.debug(TAG, "cancel() : " + pId);
        }

        FileBackup filebackup = fileBackups.get(fileId);
        if (filebackup != null)
        {
            LogFacade.debug(TAG, "fileBackup.cancel()");
            filebackup.cancel();
        }

        FileInfo filen = fileInfos.get(fileId);
        Future<?> future = futures.get(fileId);
        if (future != null && future.cancel(false))
        {
            futures.remove(fileId);
            LogFacade.debug(TAG, "future.cancel()");
            if (filen != null)
            {
                filen.setIdle();
                notifyFileUpdate(filen);
            }
        }
    }

    /**
     * Unknown ids report false.
     */
    public boolean isVideo(int pId)
    {
        FileInfo fileName = fileInfos.get(pId);
        if (fileName != null)
        {
            return fileName.isVideo();
        }
        return false;
    }
}
