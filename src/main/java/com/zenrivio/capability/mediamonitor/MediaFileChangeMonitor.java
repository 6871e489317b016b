/*
 * Reports newly added files in the external MediaStore files table to observers registered by path
 * prefix. The first addWatch posts a ContentObserver registration to the main thread and records
 * the current highest _ID. Each change bumps a counter and schedules processChanges one second
 * later on a background handler, so a burst of notifications leads to one query. That query takes
 * rows above the last seen _ID that are .apk files or have a MIME type, and passes each path to
 * the matching observers. Mount broadcasts suppress reporting while a fresh volume is scanned, and
 * removeAllWatches undoes the registration.
 */
package com.zenrivio.capability.mediamonitor;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.concurrent.MainThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.capability.filesystemsecurity.FileChangeMonitor;
import com.zenrivio.vsm.sdk.receiver.SdcardBroadcastReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watches the external media store for new files and notifies the registered observers.
 */
public class MediaFileChangeMonitor implements FileChangeMonitor, SdcardBroadcastReceiver.Listener {

	private Context appContext = null;
	/**
	 * observersLock guards observersByPath; registrationLock guards mediaObserver; scanLock
	 * serializes the max-ID query and lastMaxId update; countLock guards pendingChanges.
	 */
	private Object observersLock = new Object();
	private Object registrationLock = new Object();
	private Object scanLock = new Object();
	private Object countLock = new Object();
	/**
	 * Count of onChange calls since the last batch that ran; each scheduled run carries the value
	 * its call produced.
	 */
	private int pendingChanges = 0;
	private MediaContentObserver mediaObserver = null;
	/**
	 * Highest _ID already handled; only rows above it are treated as new.
	 */
	private int lastMaxId = 0;
	
	// To fight against media scan events
	private Set<String> mountedPaths = new HashSet<String>();
	/**
	 * Set by a mount broadcast and cleared ten seconds later; it starts true, so until the first
	 * such timeout new rows are reported only once two minutes have passed since boot.
	 */
	private AtomicBoolean mountReady = new AtomicBoolean(true);
	/**
	 * Guards mountedPaths together with the mountReady updates made in onReceive.
	 */
	private Object mountLock = new Object();
	
	public MediaFileChangeMonitor(Context context) {
		super();
		appContext = context.getApplicationContext();
	}
	
	/**
	 * Instantiates.
	 * @param context
	 * @param attrs
	 */
	public MediaFileChangeMonitor(Context context, AttributeSet attrs) {
		super();
		appContext = context.getApplicationContext();
	}
	
	private Uri mediaUri = null;
	/**
	 * Observer lists keyed by registered path prefix.
	 */
	private HashMap<String, ArrayList<FileChangeObserver>> observersByPath = new HashMap<String, ArrayList<FileChangeObserver>>();
	
	/**
	 * Reads max(column) through a projection; returns 0 when there is no cursor, no row, or
	 * reading throws, and closes any cursor it got.
	 */
	private int queryMaxId(Uri mediaUri, String column){
		int result = 0;
		
		Cursor cursor = appContext.getContentResolver().query(mediaUri, new String[] {"max(" + column + ")"}, null, null, null);
		if(null != cursor){
			try {
				result = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("max(" + column + ")")) : 0;
			}catch (Exception e){
				LogFacade.verbose(TAG, "getMaxId()", e);
			}finally {
				cursor.close();
			}	
		}
		
		return result;
	}
	
	private static final String TAG = "MediaFileChangeMonitorProvider";
	
	private String readDataPath(Cursor cursor){
		return cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
	}
	
	/**
	 * Example: three quick changes give ids 1, 2, 3 and leave pendingChanges at 3; runs 1 and 2
	 * see an id below 3 and return, while run 3 resets the count and does the single query.
	 */
	private void processChanges(final int changeId){
		synchronized(countLock){
			if(changeId < pendingChanges){
				return;
			}
			
			pendingChanges = 0;
		}
		
		Cursor cursor = null;
		
		synchronized(scanLock){
			// lastMaxId moves to this maximum even when reporting is skipped, so rows added during
			// a mount scan or the boot window are never reported later.
			int maxId = queryMaxId(mediaUri, MediaStore.Files.FileColumns._ID);
			
			boolean mediaScanning = false;
			
			synchronized(mountLock){
				if(!mountedPaths.isEmpty()){
					mediaScanning = true;
				}
			}
			
			if(LogFacade.isLoggable(TAG, 3)){
				LogFacade.debug(TAG, "old max ID is " + lastMaxId + ", new max ID is " + maxId + ", is media scanning ? " + mediaScanning + ", elapsed time since boot ? " + SystemClock.elapsedRealtime());
			}
			
			// Example: lastMaxId 100, maxId 105, no recently mounted path, mountReady false: rows
			// with _ID above 100 are queried. The same numbers within two minutes of boot with
			// mountReady still true are skipped.
			if (maxId > lastMaxId && !mediaScanning && (!mountReady.get() || SystemClock.elapsedRealtime() >= (2 * 60 * 1000))) {
				cursor = appContext.getContentResolver().query(mediaUri, new String[] { MediaStore.Files.FileColumns.DATA }, 
						MediaStore.Files.FileColumns._ID + ">? and (" + MediaStore.Files.FileColumns.DATA + " like '%.apk' or " + MediaStore.Files.FileColumns.MIME_TYPE + " is not null)", new String[]{String.valueOf(lastMaxId)}, null);
			} else {
				LogFacade.debug(TAG, "Ignore new event!");
			}
			
			lastMaxId = maxId;
		}
		
		// The cursor is read outside scanLock, so observer callbacks do not hold it; an exception
		// from any row or callback ends the loop, is logged, and the cursor is still closed.
		if (cursor != null) {
			if(LogFacade.isLoggable(TAG, 3)){
				LogFacade.debug(TAG,  "Number of changed files : " + cursor.getCount());
			}
			
			try {
				while (cursor.moveToNext()) {
					final String path = readDataPath(cursor);
					notifyObservers(path);
				}
				
			} catch (Exception e2) {
				LogFacade.verbose(TAG, "", e2);
			} finally {
				cursor.close();
			}
		}
	}
	
	private void notifyObservers(final String changedFilePath){
		if(LogFacade.isLoggable(TAG, 3)){
			LogFacade.debug(TAG,  "notifyObservers changed file is  " + changedFilePath);
		}
		
		ArrayList<FileChangeObserver> observers = findMatchingObservers(changedFilePath);
		if(null != observers && observers.size() > 0){
			for(FileChangeObserver observer : observers){
				observer.onModified(changedFilePath);
			}
		}else {
			LogFacade.debug(TAG,  "No registered file observers");
		}
	}
	
	/**
	 * Collects observers of every registered path that is a plain string prefix of filePath.
	 * Returns null for an empty path or an empty map, otherwise a list that may be empty; an
	 * observer under two matching prefixes appears twice.
	 */
	private ArrayList<FileChangeObserver> findMatchingObservers(String filePath){
		ArrayList<FileChangeObserver> result = null;
		
		if(!TextUtils.isEmpty(filePath)){
			synchronized(observersLock){
				int size = observersByPath.size();
				if(size > 0){
					result = new ArrayList<FileChangeObserver>(size);
					for(String registeredPath : observersByPath.keySet()){
						if(filePath.startsWith(registeredPath)){
							result.addAll(observersByPath.get(registeredPath));
						}
					}
					
					if(LogFacade.isLoggable(TAG, 3)){
						LogFacade.debug(TAG, "getMatchedObservers size: " + result.size());
					}
				}
			}
		}
		
		return result;
	}
	
	private static final String LEGACY_PATH = "/storage/emulated/legacy";
	
	/**
	 * On API 17 and later, maps /storage/emulated/legacy/DCIM/a.jpg to the external storage
	 * directory followed by /DCIM/a.jpg; returns null when no mapping applies.
	 */
	private String toLegacyPath(String filePath){
		String result = null;
		
		// 4.2+ 
		if(Build.VERSION.SDK_INT >= 17 && !TextUtils.isEmpty(filePath)){
			File externalStorageDirectory = Environment.getExternalStorageDirectory();
			if(null != externalStorageDirectory){
				// Maps a legacy emulated storage path onto the external storage directory
				if(filePath.startsWith(LEGACY_PATH)){
					LogFacade.debug(TAG, "filePath.startsWith(LEGACY_PATH)");
					result = filePath.substring(filePath.indexOf(LEGACY_PATH) + LEGACY_PATH.length());
					result = externalStorageDirectory.toString() + result;
				}
			}
		}
		
		return result;
	}

	@Override
	public void addWatch(String path, FileChangeObserver callback) {
		if(null != callback){
			// The argument is replaced by the root, which toLegacyPath leaves unchanged, so every
			// observer sits under "/" and matches every absolute reported path.
			path = "/";
			
			final String legacyPath = toLegacyPath(path);
			if(null != legacyPath){
				path = legacyPath;
			}
			
			if(!isSupported()){
				LogFacade.error(TAG, "Fail to startUp when addWatch.");
			}else {
				synchronized(observersLock){
					ArrayList<FileChangeObserver> observers = observersByPath.get(path);
					// Read before the insert, so the media observer is registered for the first
					// watch and again after removeAllWatches empties the map.
					boolean loadedNow = observersByPath.size() == 0;
					
					if (LogFacade.isLoggable(TAG, 6))
					{
						LogFacade.error(TAG, "Watch path : " + path);
					}
					
					if(null == observers){
						observers = new ArrayList<FileChangeObserver>(1);
						observers.add(callback);
						observersByPath.put(path, observers);
					}else if(!observers.contains(callback)){
						observers.add(callback);
					}
					
					if(loadedNow){
						registerMediaObserver();
					}
				}
			}
		}
	}
	
	@Override
	public boolean isSupported() {
		return Build.VERSION.SDK_INT >= 11;
	}

	@Override
	public String getName() {
		return "MediaFileChangeMonitorProvider"; 
	}

	@Override
	public void removeAllWatches() {
		synchronized(observersLock){
			// An empty map lets the next addWatch register the observer again.
			observersByPath.clear();
			
			unregisterMediaObserver();
		}
	}
	
	private void registerMediaObserver(){
		// mediaUri is set at once; the ContentObserver is created and registered later on the main
		// looper.
		if(Build.VERSION.SDK_INT >= 11){
			// we won't unregister this URI
			mediaUri = MediaStore.Files.getContentUri("external");
			
			final Handler handler = new MainThreadHandler(Looper.getMainLooper());
			
			handler.post(new Runnable(){

				@Override
				public void run() {
					synchronized(registrationLock){
						// With a null handler, onChange runs on the thread that delivers the
						// notification, not on the main thread.
						mediaObserver = new MediaContentObserver(null);
						// Taken at registration, so files present before the first watch are never
						// reported.
						lastMaxId = queryMaxId(mediaUri, MediaStore.Files.FileColumns._ID);
						
						appContext.getContentResolver().registerContentObserver(MediaStore.Files.getContentUri("external"), true, mediaObserver);
					}
					
					LogFacade.debug(TAG, "Media OAS enabled");
				}
				
			});

			// Subscribes to SD card broadcasts, which arrive in onReceive.
			SdcardBroadcastReceiver.addListener(this);
		}
	}
	
	private void unregisterMediaObserver(){
		synchronized (registrationLock) {
			// Clearing mediaObserver means a repeat call skips the content resolver step.
			if(null != mediaObserver){
				appContext.getContentResolver().unregisterContentObserver(mediaObserver);
				mediaObserver = null;
			}	
		}

		SdcardBroadcastReceiver.removeListener(this);
		
		LogFacade.debug(TAG, "Media OAS disabled");
	}
	
	private class MediaContentObserver extends ContentObserver{

		public MediaContentObserver(Handler handler) {
			super(handler);
		}
		
		@Override
		public void onChange(boolean selfChange) {
			if(LogFacade.isLoggable(TAG, 3)){
				LogFacade.debug(TAG, "MediaContentObserver.onChange(" + selfChange + ")");
			}
			
			final int changeId;
			// Incrementing and scheduling under one lock ties each posted run to the count its own
			// call produced.
			synchronized(countLock){
				changeId = ++pendingChanges;
				
				BackgroundExecutor.getHandler().postDelayed(new Runnable(){
					@Override
					public void run() {
						processChanges(changeId);
					}
				}, 1000);
			}
		}
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(LogFacade.isLoggable(TAG, 3)){
			LogFacade.debug(TAG, "action : " + intent.getAction());
			LogFacade.debug(TAG, "data is " + intent.getDataString());
		}
		final String dataPath = intent.getDataString();
		if (android.content.Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()) && !TextUtils.isEmpty(dataPath)) {
			synchronized(mountLock){
				mountedPaths.add(dataPath);
				mountReady.set(true);
			}
			
			final Handler handler = new MainThreadHandler(Looper.getMainLooper());
			
			// After ten seconds the volume leaves mountedPaths and mountReady turns false, which
			// also lifts the two-minute boot wait.
			handler.postDelayed(new Runnable(){

				@Override
				public void run() {
					synchronized(mountLock){
						mountedPaths.remove(dataPath);
						mountReady.set(false);
					}
				}
				
			}, 10 * 1000);
		}else if((android.content.Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())
				|| android.content.Intent.ACTION_MEDIA_REMOVED.equals(intent.getAction()) 
				|| android.content.Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())
				|| android.content.Intent.ACTION_MEDIA_BAD_REMOVAL.equals(intent.getAction())) && !TextUtils.isEmpty(dataPath)){
			synchronized(mountLock){
				mountedPaths.remove(dataPath);
			}
		}
	}
}
