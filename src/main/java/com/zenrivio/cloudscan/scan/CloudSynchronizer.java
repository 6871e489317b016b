/*
 * Runs a three-thread pipeline that turns queued app packages into cloud scan requests and applies
 * the server's answers to the reputation store. Callers add packages through requestScan, which
 * registers listeners in the shared SyncState and wakes the prepare thread. That thread packs up
 * to 16 idle items into request XML on requestQueue, the sync thread posts each request over HTTP
 * and puts successful bodies on responseQueue, and the handle thread parses them and completes the
 * matching items. Request, transport and parse failures go through reportError, which flags and
 * drops every item being scanned. removePackage, updatePackage and onNetworkChanged return early
 * unless the prepare thread is alive, so start must come first.
 */
package com.zenrivio.cloudscan.scan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.intel.android.logging.LogFacade;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends cloud scan requests for the queued packages and dispatches the results.
 */
class CloudSynchronizer {
    /**
     * Log tag for server diagnostics; full response bodies are logged under it when debug logging
     * is on.
     */
    private final static String DIAGNOSE_SERVER_TAG = "CloudSynchronizer_DiagnoseServer";
    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    private volatile static CloudSynchronizer instance = null;

    /**
     * Touched only by SyncThread, through openConnection and closeConnection.
     */
    private HttpURLConnection connection = null;
    private Context context;
    private ReputationManager resultStore;
    /**
     * Locale of the latest request: buildRequestXml refreshes it from the settings, and
     * handleResponse and the entry builders read it, so a response is handled with whatever locale
     * was last sent. It is en_US until the first request is built.
     */
    private String locale = "en_US";
    /**
     * Request XML handed from SyncPrepareThread to SyncThread; put blocks once the 1024 capacity
     * set in startThreads is reached.
     */
    LinkedBlockingQueue<String> requestQueue;
    /**
     * Response bodies with HTTP 200 handed from SyncThread to HandleResponseThread, bounded the
     * same way.
     */
    LinkedBlockingQueue<String> responseQueue;
    /**
     * Monitor the prepare thread waits on when there is no network or no idle item; wakeSyncThread
     * notifies it.
     */
    private Object waitLock = new Object();
    /**
     * Holds every pending item and its listeners; the methods that change them synchronize on this
     * one object.
     */
    private SyncState syncState = new SyncState();
    
    // entries created from a response, passed to the observers once the response is applied
    private List<AppReputation> changedApps = new LinkedList<AppReputation>();
    /**
     * Each thread reference stays null until startThreads, which only creates a thread whose
     * reference is null; stopThreads clears the reference of each live thread it interrupts.
     */
    private Thread prepareThread;
    private Thread syncThread;
    private Thread handleThread;

	// request http body name
	private final static String HTTP_POST_BODY = "Body";
    
	// error codes reported to the scan listeners
    private final static int SERVER_ERROR_CODE = 0x0002;
	/**
	 * Error values keep the kind in the low 16 bits; SyncThread and handleResponse shift an HTTP
	 * or server code into the high 16 bits, e.g. HTTP 500 with an empty body gives (500 << 16) |
	 * 0x0002 = 0x01F40002.
	 */
	private final static int PARSE_ERROR_CODE = 0x0003;	
	private final static int SERVER_ERROR_RSP = 0x0004;	
	private final static int NETWORK_ERROR_CODE = 0x0005;
	private final static int REQUEST_INVALID_ERROR_CODE = 0x0006;	
	private final static int REQUEST_REMOVED = 0x0007;
    private final static int NO_RESPONSE_ERROR_CODE = 0x0008;	


    /**
     * Keeps the application context and the shared ReputationManager that every stored result goes
     * to.
     */
    private CloudSynchronizer(Context context) {
        this.context = context.getApplicationContext();
        this.resultStore = ReputationManager.getInstance(context);
    }

    /**
     * The check inside the lock stops two first callers from both constructing an instance; only
     * the context of the first call is used.
     */
    static CloudSynchronizer getInstance(Context context) {
        if (instance == null) {
            synchronized (CloudSynchronizer.class) {
                if (instance == null) {
                	instance = new CloudSynchronizer(context);
                }
            }
        }
        return instance;
    }

    /**
     * Tracks pending scans by package name: pendingItems holds each PackageScanEntry with its
     * state, and callbacks holds the listeners to tell when that package completes or fails. Both
     * maps change together inside synchronized methods, and the ConcurrentHashMap iterators
     * tolerate the removals the loops make while walking them.
     */
    private class SyncState {
        private ConcurrentHashMap<String, PackageScanEntry> pendingItems = new ConcurrentHashMap<String, PackageScanEntry>();
        private ConcurrentHashMap<String, List<PackageScanEntry.ScanListener>> callbacks = new ConcurrentHashMap<String, List<PackageScanEntry.ScanListener>>();

		/**
		 * Chooses how a server result becomes a stored entry by builder.type: 0 and 100 build a
		 * new entry, 1 refreshes the stored one, and 200 or any other value rebuilds both
		 * reputations of the stored one.
		 */
		private AppReputation resolveEntry(ScanBuilder.Builder builder) {
			AppReputation entry;
			switch (builder.type) {
			case 0:
			case 100:
				entry = createEntry(builder);
				break;
			case 1:
				entry = updateEntry(builder);
				break;
			case 200:
				entry = fetchEntry(builder);
				break;
			default:
				entry = fetchEntry(builder);
				break;
			}
			return entry;
		}

		/**
		 * Builds full app info for a package: basic info from getAppInfo2, then, with the
		 * generator opened, the package SHA-256, developer ids and, if the settings allow it, dex
		 * hashes. The result is also written to ActionReportStore inside a new AppReputation.
		 * close2 runs in the finally even if a step throws; a null basic info is returned without
		 * opening the generator.
		 */
		private AppInfo loadAppInfo(String pkgname) {
			CloudSettings settings = (CloudSettings) SettingsHolder.getInstance(context);
			boolean sendDexInfo = settings.isDexInfoEnabled();
			
			AppInfoGenerator generator = AppInfoGenerator.getInstance(context);
			AppInfo info = generator.getAppInfo2(pkgname);
			if (info != null) {
				try {
					generator.open();
					
					info.sha256 = generator.getPackageSha256(pkgname);
					info.developerIds = generator.getDeveloperIds(pkgname);
					if (sendDexInfo) {
						info.dexHashes = generator.getDexHashes(info.packageName);
					}
					
					ActionReportStore reportStore = ActionReportStore.getInstance(context);
					AppReputation entry = new AppReputation();
					entry.appInfo = info;
					reportStore.store(entry);
				} finally {
					generator.close2();
				}
			}
		
			return info;
		}

		/* Rebuilds both reputations of the stored entry and saves it */
		private AppReputation fetchEntry(ScanBuilder.Builder builder) {
            // get the stored entry
        	AppReputation entry = resultStore.getEntry(builder.info.packageName, 15);

            // get the cloud scan settings
            CloudScanSwitch scanSwitch = CloudScanSwitch.getInstance(context);

            // set the TrustReputation
            entry.trustReputation = new TrustReputation(builder.info.packageName);
            // New reputation objects replace the stored ones, so earlier results are dropped; only
            // an enabled check is marked updated and given the request locale, the other is left
            // as constructed.
            if (scanSwitch.isAppScanEnabled()) {
            	entry.trustReputation.markUpdated();
                entry.trustReputation.setLocale(locale);
            }

            // set the PrivacyReputation
            entry.privacyReputation = new PrivacyReputation(builder.info.packageName);
            if (scanSwitch.isReputationEnabled()) {
            	entry.privacyReputation.markUpdated();
                entry.privacyReputation.setLocale(locale);
            }
        	// Both reputations copy the status of the stored app info, not of the server result,
        	// and this path adds nothing to changedApps, so observers are not notified.
        	AppInfo info = entry.appInfo;
            entry.trustReputation.status = info.status;
            entry.privacyReputation.status = info.status;
            
            // save the updated entry
            resultStore.updateEntry(entry, false);
			return entry;
		}

		/* Refreshes the stored entry, resetting the locales if the locale changed */
		private AppReputation updateEntry(ScanBuilder.Builder builder) {
            // get the stored entry
        	AppReputation entry = resultStore.getEntry(builder.info.packageName, 15);
            // get the cloud scan settings
            CloudScanSwitch scanSwitch = CloudScanSwitch.getInstance(context);
        	
        	// Set when an enabled check has a stored locale other than the request locale, e.g.
        	// stored en_US and request de_DE with privacy enabled; a null stored locale also
        	// counts, since equalsIgnoreCase(null) is false. Only then are locales rewritten, set
        	// for enabled checks and reset for disabled ones.
        	boolean bChanged = false;
            // set the PrivacyReputation
            if (scanSwitch.isReputationEnabled()) {
                if (!locale.equalsIgnoreCase(entry.privacyReputation.locale)) {
                	bChanged = true;
                }
            }
            if (scanSwitch.isAppScanEnabled()) {
                if (!locale.equalsIgnoreCase(entry.trustReputation.locale)) {
                	bChanged = true;
                }
            }
            					            
            if (bChanged) {
                if (scanSwitch.isAppScanEnabled()) {
                	entry.trustReputation.setLocale(locale);
            	} else {
            		entry.trustReputation.resetLocale();
            	}
                if (scanSwitch.isReputationEnabled()) {
                	entry.privacyReputation.setLocale(locale);
            	} else {
            		entry.privacyReputation.resetLocale();
            	}
			}
            
            // set the TrustReputation
            if (scanSwitch.isAppScanEnabled()) {
            	entry.trustReputation.markUpdated();
            } else {
            	// A disabled check is invalidated instead of keeping its old result.
            	entry.trustReputation.invalidate();
            }
        	entry.trustReputation.status = entry.appInfo.status;
            
            // set the PrivacyReputation
            if (scanSwitch.isReputationEnabled()) {
            	entry.privacyReputation.markUpdated();
            } else {
            	entry.privacyReputation.invalidate();
            }
            AppInfo info = entry.appInfo;

            // A server rating replaces the stored privacy rating only when it is above 0, so a
            // missing detail or a 0 keeps the earlier rating.
            if ((builder.detail != null) && (builder.detail.rating > 0)) {
            	entry.privacyReputation.setReputation(builder.detail.rating);
            }
            entry.privacyReputation.status = info.status;

            // Only the flags are taken from the server's app info; the rest of the stored app info
            // is kept, and like fetchEntry this path adds nothing to changedApps.
            info.flags = builder.info.flags;
            
            // save the updated entry
            resultStore.updateEntry(entry, false);
            return entry;
		}

		/* Builds a new entry from the server result, saves it and queues it for the observers */
		private AppReputation createEntry(ScanBuilder.Builder builder) {
            // get the result
			AppReputation entry = new AppReputation(builder);
			
            // set the TrustReputation
            if (entry.trustReputation == null) {
            	// A result without a trust reputation gets a new one whose rating is set from its
            	// own getRiskLevel.
            	entry.trustReputation = new TrustReputation(builder.info.packageName);
            	entry.trustReputation.rating = entry.trustReputation.getRiskLevel();
            }
            
            // get the cloud scan settings
            CloudScanSwitch scanSwitch = CloudScanSwitch.getInstance(context);

            // Disabled checks are both invalidated and have their locale reset, unlike
            // updateEntry, which resets locales only when a locale changed.
            if (scanSwitch.isAppScanEnabled()) {
            	entry.trustReputation.markUpdated();
                entry.trustReputation.setLocale(locale);
            } else {
            	entry.trustReputation.invalidate();
            	entry.trustReputation.resetLocale();
            }
            entry.trustReputation.status = entry.appInfo.status;
            
            // set the PrivacyReputation
            if (entry.privacyReputation == null) {
            	entry.privacyReputation = new PrivacyReputation(builder.info.packageName);
            }
            if (scanSwitch.isReputationEnabled()) {
            	entry.privacyReputation.markUpdated();
            	entry.privacyReputation.setLocale(locale);
            } else {
            	entry.privacyReputation.invalidate();
            	entry.privacyReputation.resetLocale();
            }
            entry.privacyReputation.status = entry.appInfo.status;
            
            // save the result
            resultStore.updateEntry(entry, false);
            // add the changed result into changedApps
            changedApps.add(entry);
			return entry;
		}
        
        // reports the error to the listeners of every item being scanned and drops those items
        synchronized void failAll(int error) {
        	// Items not marked scanning stay in pendingItems and keep their listeners; each
        	// flagged listener list is dropped so it hears of the failure once.
        	for (Map.Entry<String, PackageScanEntry> item : pendingItems.entrySet()) {
        		String pkgName = item.getKey();
        		PackageScanEntry scanItem = item.getValue();
        		if ((scanItem != null) && scanItem.isScanning()) {
        			List<PackageScanEntry.ScanListener> listeners = callbacks.get(pkgName);
        			if (listeners != null) {
        				for (PackageScanEntry.ScanListener listener : listeners) {
        					if (listener != null) {
        						listener.onScanFlagged(pkgName, error);
        					}
        	            }
        				callbacks.remove(pkgName);
        			}
	        		PackageScanEntry item2 = pendingItems.remove(pkgName);
	        		if ((item2 != null) && (LogFacade.isLoggable("ScanContentList", Log.DEBUG))) {
	        			LogFacade.debug("ScanContentList", " mSyncItems.remove " + pkgName);
	        		}
        		}
        	}
        }
        
        /**
         * Adds a listener and, if the package is not yet pending, a new entry in state 0.
         * Listeners are deduplicated with equals and a null listener is skipped, though an empty
         * list is still created. A package already pending keeps its entry and state, so a second
         * caller joins the scan in progress and is called back when its response is applied.
         */
        synchronized void enqueue(AppInfo appInfo, PackageScanEntry.ScanListener listener) {
        	List<PackageScanEntry.ScanListener> listeners = callbacks.get(appInfo.packageName);
        	if (listeners == null) {
        		listeners = new LinkedList<PackageScanEntry.ScanListener>();
        		callbacks.put(appInfo.packageName, listeners);
        	}
        	boolean bFound = false;
        	for (PackageScanEntry.ScanListener item : listeners) {
        		if (item.equals(listener)) {
        			bFound = true;
        			break;
        		}
        	}
        	if (!bFound && listener != null) {
        		listeners.add(listener);
        	}
            // get the entity
            PackageScanEntry scanItem = pendingItems.get(appInfo.packageName);
            // add the new entity
            if (scanItem == null) {
            	scanItem = new PackageScanEntry(appInfo);
            	pendingItems.put(appInfo.packageName, scanItem);
                // mark the entry be added
            	scanItem.setState(0);
            }
        }
        
		/**
		 * The pending entry's app info replaces the server's in the builder, so the stored result
		 * uses the app info that was sent. Each app is stored through resolveEntry, removed from
		 * pendingItems, and its listeners get onScanComplete once before the list is dropped. Apps
		 * with no pending item are still stored, and a sent app missing from the response stays in
		 * pendingItems in the state takeBatch gave it.
		 */
		synchronized void applyResponse(ScanBuilder response) {
        	for (ScanBuilder.Builder builder : response.apps) {
				PackageScanEntry scanItem = pendingItems
						.get(builder.info.packageName);
        		if (scanItem != null) {
	        		if (scanItem.appInfo != null) {
	        			builder.setInfo(scanItem.appInfo);
	        		}
	                scanItem.setState(2);
        		}
               	AppReputation entry = resolveEntry(builder);
        		
        		PackageScanEntry item2 = pendingItems.remove(builder.info.packageName);
	        		if ((item2 != null) && (LogFacade.isLoggable("ScanContentList", Log.DEBUG))) {
	        			LogFacade.debug("ScanContentList", " mSyncItems.remove " + builder.info.packageName);
	        		}
        			List<PackageScanEntry.ScanListener> listeners = callbacks.get(builder.info.packageName);
	        		if (listeners != null) {
	        			for (PackageScanEntry.ScanListener listener : listeners) {
	        				if (listener != null) {
	        					listener.onScanComplete(entry);
	        				}
	        			}
	        			callbacks.remove(builder.info.packageName);
	        		}
                }
        	// Observers get one notification per response, with a copied list so clearing
        	// changedApps does not alter what they received. Listeners and observers run while the
        	// SyncState lock is held, which keeps enqueue and takeBatch waiting until they return.
        	if (!changedApps.isEmpty()) {
        		// notify those apps changed.
        		resultStore.notifyObservers(new ArrayList<AppReputation>(changedApps));
        		changedApps.clear();
        	}
        }
        
		/**
		 * Sends REQUEST_REMOVED to the package's listeners and forgets the package; a package that
		 * is not pending is ignored.
		 */
		synchronized void removeItem(String pkgName) {
            // get the entity
            PackageScanEntry scanItem = pendingItems.get(pkgName);
            if (scanItem != null) {
        			List<PackageScanEntry.ScanListener> listeners = callbacks.get(pkgName);
	        		if (listeners != null) {
	        			for (PackageScanEntry.ScanListener listener : listeners) {
	        				if (listener != null) {
	        					listener.onScanFlagged(pkgName, REQUEST_REMOVED);
	        				}
	        			}
	        			callbacks.remove(pkgName);
	        		}
            	pendingItems.remove(pkgName);
            }
        }
        
        /**
         * Takes the new app info only when it differs by equals from the pending one; a non-idle
         * entry is put back into state 0, the state enqueue gives new entries. A package that is
         * not pending is ignored.
         */
        synchronized void updateItem(String pkgName, AppInfo appInfo) {
            // get the entity
            PackageScanEntry entry = pendingItems.get(pkgName);
            if (entry != null && !appInfo.equals(entry.appInfo)) {
                // replace the app info
            	entry.appInfo = appInfo;
                // mark the entry be added
            	if (!entry.isIdle())
            		entry.setState(0);
            }
        }
        
        /**
         * Holding the lock for the whole loop keeps takeBatch from picking up only part of the
         * list; the nested enqueue calls reenter the same monitor.
         */
        synchronized void enqueueAll(List<AppInfo> apps, PackageScanEntry.ScanListener listener) {
            for (AppInfo app : apps) {
            	enqueue(app, listener);
            }
        }

        /**
         * Checks if we have anything to sync or not.
         */
        synchronized boolean hasPending() {
            // Only idle items count, so items already sent do not wake the prepare thread.
            for (Map.Entry<String, PackageScanEntry> item : pendingItems.entrySet()) {
                PackageScanEntry scanItem = item.getValue();
                if (scanItem.isIdle()) {
                	LogFacade.debug("CloudSynchronizer", "has penging items");
                    return true;
                }
            }
        	LogFacade.debug("CloudSynchronizer", "no pending items");
            return false;
        }

        /**
         * Collects idle items in map iteration order, marks each with state 1 and returns their
         * app info. App info is rebuilt through loadAppInfo when it has no SHA-256 yet or the
         * installed version code differs from the stored one; a version code of -1 alone does not
         * trigger a rebuild. With 20 idle items, 16 go out now and the other 4 stay idle, so
         * hasPending is still true and the prepare loop builds a second request without waiting.
         */
        synchronized List<AppInfo> takeBatch() {
            Iterator<Map.Entry<String, PackageScanEntry>> iter = pendingItems.entrySet().iterator();
            List<AppInfo> apps = new ArrayList<AppInfo>();
            while (iter.hasNext()) {

                Map.Entry<String, PackageScanEntry> item = iter.next();
                PackageScanEntry scanItem = item.getValue();
                String pkgName = item.getKey();

                // only pick up the item that's idle
                if (!scanItem.isIdle()) continue;

                int newVersion = AppInfoGenerator.getVersionCode(context, pkgName);

                if ((scanItem.appInfo.sha256 == null) || (newVersion != -1 && newVersion != scanItem.appInfo.versionCode)) {
                    long startTime = System.currentTimeMillis();
                    
                    AppInfo info = loadAppInfo(pkgName); 
                    scanItem.appInfo = info;
                    
                    if (LogFacade.isLoggable("ScanContentList", Log.DEBUG)) {
                		LogFacade.debug("ScanContentList", "GenApkHash: " + pkgName +",apkSize = " +scanItem.appInfo.apkSize
                				+",GenHashTime = "+(System.currentTimeMillis() - startTime));
                    }
                }

                scanItem.setState(1);
                apps.add(scanItem.appInfo);

                if (LogFacade.isLoggable("ScanContentList", Log.DEBUG)) {
                    LogFacade.debug("ScanContentList", "Cloud scan item : " + pkgName);
                }

                // at most 16 apps go into one request
                if (apps.size() >= 16)
                    break;
            }
            return apps;
        }
        
        /**
         * Unlike failAll, flags every pending item with NETWORK_ERROR_CODE whatever its state and
         * empties pendingItems.
         */
        synchronized void onNetworkDown() {
        	LogFacade.debug("CloudSynchronizer", "Network down!");
        	for (Map.Entry<String, PackageScanEntry> item : pendingItems.entrySet()) {
        		String pkgName = item.getKey();
        		PackageScanEntry scanItem = item.getValue();
        		if (scanItem != null) {
        			List<PackageScanEntry.ScanListener> listeners = callbacks.get(pkgName);
	        		if (listeners != null) {
	        			for (PackageScanEntry.ScanListener listener : listeners) {
	        				if (listener != null) {
	        					listener.onScanFlagged(pkgName, NETWORK_ERROR_CODE);
	        				}
	        			}
	        			callbacks.remove(pkgName);
	        		}
	        		pendingItems.remove(pkgName);
        		}
        	}
        }

		/**
		 * Not synchronized itself: takeBatch holds the lock while choosing items, then the locale
		 * is refreshed from the settings and the XML is built outside it. Returns null when no
		 * item is idle.
		 */
		String buildRequestXml() {
			List<AppInfo> pkgs = takeBatch();
			if (pkgs.size() == 0)
				return null;
			
			CloudSettings sets = (CloudSettings) SettingsHolder.getInstance(context);
			locale = sets.getLocaleString();
			return RequestBuilder.buildRequestXml(context, pkgs, locale);
		}
    }

    /**
     * Used for request, transport and parse errors alike, so the code reaches the listeners of
     * every item being scanned, not just the failed batch.
     */
    private void reportError(int error) {
		syncState.failAll(error);
    }

    /**
     * Loads the installed apps as pending first, then loops: waits on waitLock while there is no
     * network or no idle item, builds one request from the next batch and puts it on requestQueue.
     */
    private class SyncPrepareThread extends Thread {
        private LinkedBlockingQueue<String> requestQueue;

        public SyncPrepareThread(String name, LinkedBlockingQueue<String> queue) {
            super(name);
            this.requestQueue = queue;
        }

        public void run() {
            LogFacade.debug("CloudSynchronizer", "syncPrepareThread -- start.");
            
            loadPendingApps();
            while (!isInterrupted()) {
                synchronized (waitLock) {
					// The condition is checked once rather than in a loop, so any wakeup goes
					// straight on to buildRequestXml; when that finds nothing idle it returns null
					// and REQUEST_INVALID_ERROR_CODE is reported to every item being scanned.
					if (!isNetworkAvailable() || !syncState.hasPending()) {
	                    try {
	                        waitLock.wait();
	                    } catch (InterruptedException e) {
	                        LogFacade.verbose("CloudSynchronizer", "", e);
	                    }
					}
				}
                
                String reqXml = syncState.buildRequestXml();
                if (reqXml != null) {
	                try {
	                    LogFacade.debug("CloudSynchronizer", "syncPrepareThread -- reqXml:" + reqXml);
	                    requestQueue.put(reqXml);
	                } catch (InterruptedException e) {
	                	reportError(REQUEST_INVALID_ERROR_CODE);
	                }
                } else {
                	reportError(REQUEST_INVALID_ERROR_CODE);
                }
            }
            LogFacade.debug("CloudSynchronizer", "syncPrepareThread -- exit.");
        }
    }

    /**
     * Posts each request: takes XML from requestQueue, gets headers from RequestBuilder, opens a
     * connection, sends the value under the Body key as the POST body and every other key as a
     * request header, then reads the whole reply. A 200 with a non-empty body goes to
     * responseQueue; any other reply, a missing header map or an exception is reported to the
     * items being scanned.
     */
    private class SyncThread extends Thread {
        private LinkedBlockingQueue<String> requestQueue;
        private LinkedBlockingQueue<String> responseQueue;

        public SyncThread(String name, LinkedBlockingQueue<String> requestQueue,
                LinkedBlockingQueue<String> responseQueue) {
            super(name);
            this.requestQueue = requestQueue;
            this.responseQueue = responseQueue;
        }

        public void run() {
            LogFacade.debug("CloudSynchronizer", "SyncThread -- start.");
            
            while (!isInterrupted()) {
                String reqXml = "";
                try {
                    reqXml = requestQueue.take();
                } catch (InterruptedException e) {
                    LogFacade.error("CloudSynchronizer", "Take request fail." + e.getMessage());
                    continue;
                }
                
                if (reqXml == null) {
                    continue;
                }

                HashMap<String, String> headerMap = RequestBuilder.buildHeaders(context, reqXml);

                if (headerMap == null) {
                    LogFacade.error("CloudSynchronizer", "Create request fail.");
                    reportError(REQUEST_INVALID_ERROR_CODE);
                    continue;
                }

                try {
                    openConnection();
                    String body = null;
                    for (int i = 0; i < headerMap.size(); i++) {
                        String key = (String) headerMap.keySet().toArray()[i];
                        String value = headerMap.get(key);

                        if (LogFacade.isLoggable("CloudSynchronizer", Log.DEBUG)
                                && HTTP_POST_BODY.equals(key)) {
                            LogFacade.debug("CloudSynchronizer", "request value :\n" + value);
                        }

                        // The Body entry carries the request payload in the same map as the
                        // headers, so it is held back here and written to the output stream
                        // instead.
                        if (!HTTP_POST_BODY.equals(key)) {
                        	connection.setRequestProperty(key, value);
                        } else {
                        	body = value;
                        }
                    }

                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();

                    // read the response
                    int responseCode = connection.getResponseCode();
                    StringBuilder response = new StringBuilder();
                    // readLine drops line breaks, so the body is rebuilt as one line.
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line = reader.readLine();
                    while (line != null) {
                        response.append(line);
                        line = reader.readLine();
                    }
                    in.close();
                    reader.close();

                    // -1 means no valid HTTP status was read. With a body, non-200 codes report
                    // plain SERVER_ERROR_CODE; without one, the code is packed into the high bits,
                    // e.g. -1 gives 0xFFFF0002, a negative int.
                    if (responseCode != -1 && response.length() > 0) {
                        if (LogFacade.isLoggable(DIAGNOSE_SERVER_TAG, Log.DEBUG)) {
                            LogFacade.debug(DIAGNOSE_SERVER_TAG, "response :\n" + response);
                        }

                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            responseQueue.put(response.toString());
                        } else {
                        	reportError(SERVER_ERROR_CODE);
                        }
                    } else {
                        if (LogFacade.isLoggable(DIAGNOSE_SERVER_TAG, Log.DEBUG)) {
                            LogFacade.debug(DIAGNOSE_SERVER_TAG, "responseCode : " + responseCode);
                            LogFacade.debug(DIAGNOSE_SERVER_TAG, "response     :\n "
                                    + response.toString());
                        }
                        // the response code goes into the upper 16 bits
                        reportError((responseCode << 16) & (~0xffff) | SERVER_ERROR_CODE);
                    }
                } catch (Exception he) {
                    if (LogFacade.isLoggable(DIAGNOSE_SERVER_TAG, Log.DEBUG)) {
                        LogFacade.verbose(DIAGNOSE_SERVER_TAG, "HttpResponse.responseError " + he.toString(), he);
                    }
                    reportError(SERVER_ERROR_CODE);
                } finally {
                    // Runs after success or failure, so openConnection builds a new connection for
                    // the next request.
                    closeConnection();
                }
            }
            LogFacade.debug("CloudSynchronizer", "SyncThread -- exit.");
        }
    }

    /**
     * Handles one response body at a time, so responses are applied in the order SyncThread queued
     * them.
     */
    private class HandleResponseThread extends Thread {
        private LinkedBlockingQueue<String> queue;

        public HandleResponseThread(String name, LinkedBlockingQueue<String> queue) {
            super(name);
            this.queue = queue;
        }

        public void run() {
            LogFacade.debug("CloudSynchronizer", "HandleResponseThread -- start.");
            
            while (!isInterrupted()) {
                try {
                    String xml = queue.take();
                    handleResponse(xml);
                } catch (InterruptedException e) {
                    LogFacade.error("CloudSynchronizer", "Take response fail." + e.getMessage());
                }
            }
            LogFacade.debug("CloudSynchronizer", "HandleResponseThread -- exit.");
        }
    }

    /**
     * Parses a body with the locale of the latest request. A null parse gives PARSE_ERROR_CODE; a
     * non-zero server code is packed above SERVER_ERROR_RSP, e.g. code 3 gives (3 << 16) | 0x0004
     * = 0x00030004; any exception, including one while applying the result, gives
     * NO_RESPONSE_ERROR_CODE. Each of these fails every item being scanned, not only those in this
     * response.
     */
    private void handleResponse(String xml) {
        try {
            ScanBuilder rep = new ResponseParser(context).parse(xml, locale);

            if (rep == null) {
                if (LogFacade.isLoggable(DIAGNOSE_SERVER_TAG, Log.DEBUG)) {
                    LogFacade.debug(DIAGNOSE_SERVER_TAG, "parse error, rsp is null");
                }
                reportError(PARSE_ERROR_CODE);
                return;
            }

            if (rep.code != 0) {
                if (LogFacade.isLoggable(DIAGNOSE_SERVER_TAG, Log.DEBUG)) {
                    LogFacade.debug(DIAGNOSE_SERVER_TAG, "get error code "
                            + rep.code + " : " + rep.message);
                }
                // the server error code goes into the upper 16 bits
                reportError((rep.code << 16) & (~0xffff) | SERVER_ERROR_RSP);
                return;
            }

            if (LogFacade.isLoggable(DIAGNOSE_SERVER_TAG, Log.DEBUG)) {
                LogFacade.debug(DIAGNOSE_SERVER_TAG, "rep.apps.size() = " + rep.apps.size());
            }
            
            syncState.applyResponse(rep);
        } catch (Exception he) {
        	LogFacade.verbose(DIAGNOSE_SERVER_TAG, "HTTP parser ", he);
            reportError(NO_RESPONSE_ERROR_CODE);
        }
    }

    /**
     * Creates both queues once with capacity 1024 and starts only threads whose reference is null,
     * so a repeated call while the threads are held does nothing.
     */
    private void startThreads() {
        // create the request queue
        if (requestQueue == null)
            requestQueue = new LinkedBlockingQueue<String>(1024);

        // create the response queue
        if (responseQueue == null)
            responseQueue = new LinkedBlockingQueue<String>(1024);

        if (prepareThread == null) {
        	prepareThread = new SyncPrepareThread("SyncPrepareThread", requestQueue);
        	prepareThread.start();
        }
        if (syncThread == null) {
        	syncThread = new SyncThread("SyncThread", requestQueue, responseQueue);
        	syncThread.start();
        }
        if (handleThread == null) {
        	handleThread = new HandleResponseThread("HandleResponseThread", responseQueue);
        	handleThread.start();
        }
    }
    
	/**
	 * notify wakes a single waiter, which is enough because only the prepare thread waits on
	 * waitLock.
	 */
	private void wakeSyncThread() {
	    synchronized (waitLock) {
	    	waitLock.notify();
		}
	}

    private void closeConnection() {
        if (connection != null) {
        	connection.disconnect();
            connection = null;
        }
    }

	/**
	 * Builds a connection only when none is held. It first calls a static open(Context, URL)
	 * through reflection with a null URL; any exception there, including the class not being
	 * found, falls back to a POST connection to the configured server URL with input and output
	 * enabled.
	 */
	private void openConnection() throws IOException {
		if (this.connection == null) {
			try {
				// use the dummy connection when that test class is present
				Class<?> clazz = Class.forName("com.intel.security.dummytest.network.DummyUrlConnection");
				Method m = clazz.getMethod("open", Context.class, URL.class);
				connection = (HttpURLConnection) m.invoke(null, context, null);
				LogFacade.debug("CloudSynchronizer", "Dummy cloud scan...");
			} catch (Exception e) {
				CloudScanSwitch.ServerConfig server = RequestBuilder.getServerConfig(context);
				URL url = new URL(server.url);
				connection = com.zenrivio.network.HttpConnectionFactory.createConnection(context, url);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setDoInput(true);
			}
		}
	}

    /**
     * The apps are queued with no listener, so they are scanned and stored but nobody is called
     * back; packages already pending keep their entries.
     */
    private void loadPendingApps() { // add the pending task to the wait queue.
		List<AppInfo> list = resultStore.getInstalledInfos();
		if (list != null) {
			syncState.enqueueAll(list, null);
		}
    }

    /**
     * True only when an active network is reported available; a missing service, no active network
     * or any exception gives false.
     */
    private boolean isNetworkAvailable() {
        // read the connectivity status
        ConnectivityManager cm;
        try {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null) {
                    return ni.isAvailable();
                }
            }
        } catch (Exception e) {
        	LogFacade.verbose("CloudSynchronizer", "isNetworkAvailable", e);
        }
        return false;
    }

    /**
     * Interrupts each thread that is still alive and clears its reference; it does not wait for
     * the threads to end.
     */
    synchronized void stopThreads() {
		// stop the prepare thread
		if ((prepareThread != null) && prepareThread.isAlive()) {
			prepareThread.interrupt();
			prepareThread = null;
		}

		if ((syncThread != null) && syncThread.isAlive()) {
			syncThread.interrupt();
			syncThread = null;
		}

		if ((handleThread != null) && handleThread.isAlive()) {
			handleThread.interrupt();
			handleThread = null;
		}
    }

    /**
     * The running check holds this object's lock, but the removal itself runs outside it under the
     * SyncState lock.
     */
    void removePackage(String pkgName) {
    	synchronized (this) {
    		if ((prepareThread == null) || !(prepareThread.isAlive())) {
    			return;
    		}
		}
    	syncState.removeItem(pkgName);
    }
    
    /**
     * Same running check as removePackage before handing the new info to SyncState.
     */
    void updatePackage(String pkgName, AppInfo appInfo) {
    	synchronized (this) {
    		if ((prepareThread == null) || !(prepareThread.isAlive())) {
    			return;
    		}
		}
    	syncState.updateItem(pkgName, appInfo);
    }

	/**
	 * Queues the apps with the listener and wakes the prepare thread when a network is available;
	 * without one, the listener gets NETWORK_ERROR_CODE for each app and nothing is queued. In
	 * both cases every requested package name is then passed to resultStore.removePackages, and an
	 * empty list returns at once.
	 */
	void requestScan(List<AppInfo> apps, PackageScanEntry.ScanListener listener) {
		if (apps.isEmpty()) return;
		
		List<String> checkAdded = new ArrayList<String>(apps.size());
		if (isNetworkAvailable()) {
			syncState.enqueueAll(apps, listener);
			wakeSyncThread();
		} else {
			if (LogFacade.isLoggable(DIAGNOSE_SERVER_TAG, Log.DEBUG)) {
				LogFacade.debug(DIAGNOSE_SERVER_TAG, "Network is turned off, "
						+ "no request send out! pkgs size is " + apps.size());
			}
			for (AppInfo app : apps) {
				if (listener != null) {
					listener.onScanFlagged(app.packageName, NETWORK_ERROR_CODE);
				}
			}
		}
		for (AppInfo app : apps) {
			checkAdded.add(app.packageName);
		}
		
		resultStore.removePackages(checkAdded);
	}
	
	/**
	 * Returns early when isAnyEnabled is false or the threads are not running. When the network
	 * comes back, installed apps are queued again and the prepare thread is woken if anything is
	 * idle; when it goes, every pending item fails with NETWORK_ERROR_CODE.
	 */
	void onNetworkChanged() {
		CloudScanSwitch scanSwitch = CloudScanSwitch.getInstance(context);
		if ((scanSwitch == null) || !scanSwitch.isAnyEnabled())
			return;

		synchronized (this) {
    		if ((prepareThread == null) || !(prepareThread.isAlive()))
    			return;
		}
		
		if (isNetworkAvailable()) {
			LogFacade.debug("CloudSynchronizer", "Network up!");
	        loadPendingApps(); //load pendingTask 
	        if (syncState.hasPending()) {
	        	wakeSyncThread();
	        }
		} else {
			syncState.onNetworkDown();
		}
	}
	
	/**
	 * Starts the threads under this object's lock, the same lock stopThreads and the running
	 * checks use.
	 */
	synchronized void start() {
		startThreads();
	}
}
