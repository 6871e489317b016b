/*
 * Runs the dynamic branding pass as a background service. It downloads primary content, then
 * optionally secondary content, applies the configuration, provision and general JSON files to
 * settings storages, and reports each step to listeners. brandingState, guarded by stateLock, goes
 * from -2 (pending) to -1 (running) in registerObserver, and back to 0 or -2 when runBranding
 * ends; a failed pass schedules refreshRunnable to retry. Each applied file leaves a backup of the
 * settings it wrote, and restoreBackups replays these backups before new content is applied or old
 * content is deleted.
 */
package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.inflate.Inflater;
import com.intel.android.logging.LogFacade;
import com.intel.android.service.BaseService;
import com.intel.android.storage.SettingBatchWriter;
import com.intel.android.concurrent.BackgroundExecutor;
import com.zenrivio.property.ProductProperties;
import com.zenrivio.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicBrandingManager extends BaseService implements Inflater.Callback<Object>, BrandingEventHandler, DynamicBrandingService {
	/**
	 * Every listener event goes through this notifier. runBranding calls its on* methods in pass
	 * order.
	 */
	private final BrandingListenerNotifier listenerNotifier = new BrandingListenerNotifier();
	private final Handler handler = BackgroundExecutor.getHandler();
	
	private BrandingEventHandler eventHandler;
	
	private int brandingState = -1;// 0 done, -1 branding running, -2 branding pending
	/**
	 * Posted on handler after a failed pass. registerObserver(null) starts a new pass only if the
	 * state is still -2 when it runs.
	 */
	private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
        	registerObserver(null);
        }
    };
    /**
     * Guards brandingState. setBrandingId and reset block while the state is -1, and every state
     * change ends with notifyAll to wake them.
     */
    private final Object stateLock = new Object();
	
    @Override
    public void initialize3() {
    	Context context = getContext();
    	
    	synchronized (stateLock) {
    		// Starts as pending. It becomes 0 only if the stored content version matches the
    		// product version and secondary branding is off or its version matches too. Example:
    		// product "5.0", content "5.0", secondary_branding unset (so true) and secondary "4.9"
    		// leaves -2.
    		brandingState = -2;
    		
    		String productVersion = ProductProperties.getString(context, "product_verName");
    		String contentVersion = BrandingConfigStore.getString(context, "content_version", null);
    		if (productVersion.equals(contentVersion)) {
    			boolean secondaryBranding = BrandingConfigStore.getBoolean(context, "secondary_branding", true);
    			if (!secondaryBranding
    					|| productVersion.equals(BrandingConfigStore.getString(context, "secondary_version", null)))
    				brandingState = 0;
    		}
			
			stateLock.notifyAll();
		}
		
		super.initialize3();
	}

	public DynamicBrandingManager(Context context) {
		this(context, null);
	}
	
	public DynamicBrandingManager(Context context, AttributeSet attrSet) {
		super(context);
	}
	
	@Override
	public String getName2() {
		return "mfe.dynamic-branding";
	}
	
	@Override
	public void addChild(Object child) {
		// A child can be both a handler and a listener. A later handler replaces an earlier one,
		// since only one is kept.
		boolean supported = false;
		
		if (child instanceof BrandingEventHandler) {
			eventHandler = (BrandingEventHandler)child;
			supported = true;
		}
		
		if (child instanceof BrandingListener) {
			addListener((BrandingListener)child);
			supported = true;
		}
		
		if (!supported && LogFacade.isLoggable("DynamicBrandingManagerImpl", Log.WARN)) {
			LogFacade.warn("DynamicBrandingManagerImpl", "addItem() doens't support " + String.valueOf(child.getClass()));
		}
	}

	@Override
	public void onInflateFinished() {}
	
	@Override
	public void setBrandingId(String bid) {
		checkInitialized();
		
		// null is treated as "", which is also what getBrandingId returns when no ID is stored.
		if (bid == null)
			bid = "";
		
		boolean brandingChanged = false;
		
		synchronized (this.stateLock) {
			// wait until a running branding pass has finished
			while (-1 == this.brandingState) {
				try {
					this.stateLock.wait();
				} catch (Exception ex) {}
			}
		
			// With force true, a real change wipes branding prefs, content versions and downloaded
			// content, so the next pass downloads everything for the new ID.
			brandingChanged = setBrandingIdLocked2(bid, true);
		}
		
		// The handler is called outside the lock, so its code cannot hold up threads waiting on
		// the branding state.
		if (brandingChanged && null != this.eventHandler) {
			this.eventHandler.onBrandingIdChanged(bid);
		}
	}
	
	@Override
	public void onBrandingIdChanged(String bid) {
		boolean brandingChanged = false;
		
		synchronized (this.stateLock) {
			// No wait here. On the shown path this is called from BrandingContentRequest inside a
			// running pass, where the state stays -1 until that same pass ends, so waiting would
			// never return. force false keeps the content just downloaded.
			brandingChanged = setBrandingIdLocked2(bid, false);
		}
		
		if (brandingChanged && null != this.eventHandler) {
			this.eventHandler.onBrandingIdChanged(bid);
		}
	}
	
	@Override
	public void onPrepareHeaders(Map<String, String> props) {
		// This and the other onPrepare methods only forward, and do nothing when no handler was
		// added.
		if (null != this.eventHandler) {
			this.eventHandler.onPrepareHeaders(props);
		}
	}
	
	@Override
	public void onPrepareParameters(Map<String, Object> props) {
		if (null != this.eventHandler) {
			this.eventHandler.onPrepareParameters(props);
		}
	}
	
	@Override
	public void onPrepareSecondaryHeaders(Map<String, String> props) {
		if (null != this.eventHandler) {
			this.eventHandler.onPrepareSecondaryHeaders(props);
		}
	}
	
	@Override
	public void onPrepareSecondaryParameters(Map<String, Object> props) {
		if (null != this.eventHandler) {
			this.eventHandler.onPrepareSecondaryParameters(props);
		}
	}
	
	@Override
	public void onReceiveConfiguration(JSONObject config, JSONObject restoreInfo) {
		if (LogFacade.isLoggable("DynamicBrandingManagerImpl", Log.DEBUG)) {
			LogFacade.debug("DynamicBrandingManagerImpl", "onReceiveConfiguration(): json = " + config);
		}
		
		Context context = getContext();
		// The "cfg_storage" setting can redirect where the configuration is written. Its default
		// is legacy.config_manager.
		String storageName = BrandingConfigStore.getString(context,
				"cfg_storage", "legacy.config_manager");
		// restoreInfo is passed as the writer's undo output and then saved to config_backup.txt,
		// which restoreBackups replays to undo this configuration.
		saveConfiguration(context, config, storageName, restoreInfo);
		
		if (null != this.eventHandler) {
			this.eventHandler.onReceiveConfiguration(config, restoreInfo);
		}
		
		if (LogFacade.isLoggable("DynamicBrandingManagerImpl", Log.DEBUG))
			LogFacade.debug("DynamicBrandingManagerImpl", "onReceiveConfiguration(): backup = " + restoreInfo);
		try {
			// A failed backup write is only logged, and the new settings stay applied.
			writeJsonFile(restoreInfo, new File(context.getFilesDir() + File.separator + "config_backup.txt"));
		} catch (Exception ex) {
			LogFacade.info("DynamicBrandingManagerImpl", "onReceiveConfiguration()", ex);
		}
	}
	
	@Override
	public void onSecondaryContentDownloaded(String rid) {
		if (null != this.eventHandler) {
			this.eventHandler.onSecondaryContentDownloaded(rid);
		}
	}
	
	@Override
	public void onContentDownloaded(String message) {
		// Undoes the previous content's settings first, so the new files apply over the values as
		// they were before branding.
		this.restoreBackups();
		
		File dir = new File(message);
		File[] files = dir.listFiles();
        if (files != null) {
	        for (File file : files) {
	        	// Lower-cased with Locale.US, so file names match in any case and under any device
	        	// locale.
	        	String name = file.getName().toLowerCase(Locale.US);
				try {
		        	if ("config_info.txt".equals(name)) {
	    				// Each file gets its own empty restoreInfo for its handler to fill.
	    				onReceiveConfiguration(readJsonFile(file), new JSONObject());
		        	} else if ("provision_info.txt".equals(name)) {
		        		onReceiveProvision(readJsonFile(file), new JSONObject());
		        	} else if("general_info.txt".equals(name)) {
		        		onReceiveGeneralInfo(readJsonFile(file), new JSONObject());
		        	}
				} catch (Exception ex) {
					if (LogFacade.isLoggable("DynamicBrandingManagerImpl", Log.WARN)) {
						LogFacade.info("DynamicBrandingManagerImpl", "Handling content: " + name, ex);
					}
				}
	        }
        }
        
        if (null != this.eventHandler) {
			this.eventHandler.onContentDownloaded(message);
		}
	}

	private final static JSONObject readJsonFile(File file) throws IOException, JSONException {
		JSONObject json = null;
		
		FileInputStream fis = new FileInputStream(file);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			
			// Only the first line is read, and any text before the first "{" is dropped; example:
			// x={"a":1} parses as {"a":1}. A line without "{" makes substring throw, which the
			// callers catch as Exception. An empty file yields an empty object.
			String jsonText = reader.readLine();
			if (jsonText != null) {
				json = new JSONObject(jsonText.substring(jsonText.indexOf("{")));
			} else
				json = new JSONObject();
		} finally {
			// Closing the reader also closes the stream. The else branch covers a failure while
			// the reader was being built.
			if (null != reader)
				reader.close();
			else
				fis.close();
		}
		
		return json;
	}
	
	private final static void saveConfiguration(Context context, JSONObject json, String storageName, JSONObject outUndoSettings) {
		// All settings from one JSON object go into one batch and are committed together.
		SettingBatchWriter writer = new SettingBatchWriter(context);
		writer.writeJson(json, storageName, outUndoSettings);
		writer.commitAll();
	}
	
	private final static void writeJsonFile(JSONObject json, File file) throws IOException {
		// FileOutputStream replaces any earlier backup with this one.
		FileOutputStream fos = new FileOutputStream(file);
		
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
			
			writer.write(json.toString());
		} finally {
			if (null != writer)
				writer.close();
			else
				fos.close();
		}
	}
	
	@Override
	public void onReceiveProvision(JSONObject json, JSONObject restoreInfo) {
		if (LogFacade.isLoggable("DynamicBrandingManagerImpl", Log.DEBUG)) {
			LogFacade.debug("DynamicBrandingManagerImpl", "onReceiveProvision(): json = " + json);
		}
		
		Context context = getContext();
		// Same flow as onReceiveConfiguration, with the "provision_storage" name and the
		// provision_backup.txt file.
		String storageName = BrandingConfigStore.getString(context,
				"provision_storage", ProvisionStorage.Defaults.NAME);
		saveConfiguration(context, json, storageName, restoreInfo);
		
		if (null != this.eventHandler) {
			this.eventHandler.onReceiveProvision(json, restoreInfo);
		}
		
		if (LogFacade.isLoggable("DynamicBrandingManagerImpl", Log.DEBUG))
			LogFacade.debug("DynamicBrandingManagerImpl", "onReceiveProvision(): backup = " + restoreInfo);
		try {
			writeJsonFile(restoreInfo, new File(context.getFilesDir() + File.separator + "provision_backup.txt"));
		} catch (Exception ex) {
			LogFacade.info("DynamicBrandingManagerImpl", "onReceiveProvision()", ex);
		}
	}
	
	@Override
	public void onReceiveGeneralInfo(JSONObject json, JSONObject restoreInfo) {
		if (LogFacade.isLoggable("DynamicBrandingManagerImpl", Log.DEBUG)) {
			LogFacade.debug("DynamicBrandingManagerImpl", "onReceiveGeneralInfo(): json = " + json);
		}
		
		Context context = getContext();
		// Same flow again, with the "gen_storage" name and the general_backup.txt file.
		String storageName = BrandingConfigStore.getString(context,
				"gen_storage", "legacy.config_manager");
		saveConfiguration(context, json, storageName, restoreInfo);
		
		if (null != this.eventHandler) {
			this.eventHandler.onReceiveGeneralInfo(json, restoreInfo);
		}
		
		if (LogFacade.isLoggable("DynamicBrandingManagerImpl", Log.DEBUG))
			LogFacade.debug("DynamicBrandingManagerImpl", "onReceiveGeneralInfo(): backup = " + restoreInfo);
		try {
			writeJsonFile(restoreInfo, new File(context.getFilesDir() + File.separator + "general_backup.txt"));
		} catch (Exception ex) {
			LogFacade.info("DynamicBrandingManagerImpl", "onReceiveGeneralInfo()", ex);
		}
	}
	
	/**
	 * The caller must hold stateLock, because notifyAll below throws IllegalMonitorStateException
	 * otherwise. Returns true only when bid differs from the stored ID.
	 */
	private final boolean setBrandingIdLocked2(final String bid, final boolean force) {
		boolean brandingChanged = false;
		
		if (LogFacade.isLoggable("DynamicBrandingManagerImpl", Log.DEBUG)) {
			LogFacade.debug("DynamicBrandingManagerImpl", "setBrandingIdLocked(" + bid + ", " + force + ")");
		}
		
		final Context context = getContext();
		
		if (!bid.equals(getBrandingId())) {
			brandingChanged = true;
			
			if (force)
				BrandingPrefs.clear(context);
			
			BrandingPrefs.putString(context, BrandingPrefs.KEY_BRANDING_ID, bid);
			
			if (force) {
				// Clear the content version information so that the
				// download steps will happen again.
				BrandingConfigStore.setString(context, "content_version", "");
				BrandingConfigStore.setString(context, "secondary_version", "");
				
				clearDownloadedContent();
			}
			
			// While a pass runs, the state stays -1 and runBranding sets the final state itself.
			// Otherwise -2 makes the next registerObserver start a pass for the new ID.
			if (-1 != this.brandingState) {
				this.brandingState = -2;
				this.stateLock.notifyAll();
			}
		}
		
		return brandingChanged;
	}
    
    @Override
    public void registerObserver(BrandingListener listener) { 
    	checkInitialized();
    	
    	synchronized (this.stateLock) {
    		
    		if (null != listener) {
    			// duplicateTest is true unless branding is done. In the done state, the observer
    			// gets an immediate full replay and is not kept.
    			this.listenerNotifier.registerObserver(listener, 0 != this.brandingState);
    		}
    		
    		if (-2 == this.brandingState) {
    			// Set to -1 inside the lock before the task is queued, so concurrent calls cannot
    			// start a second pass.
    			this.brandingState = -1;
    			
    			BackgroundExecutor.execute(new Runnable() {
					@Override
					public void run() {
						runBranding();
					}
				});
    		}
    	}
    }
    
    @Override
    public void unregisterObserver(BrandingListener listener) {
    	this.listenerNotifier.removeListener(listener);
    }
    
    public void addListener(BrandingListener listener) {
    	this.listenerNotifier.addListener(listener);
    }
    
    @Override
    public int getDynamicBrandingState() {
    	checkInitialized();
    	
    	synchronized (this.stateLock) {
    		return this.brandingState;
    	}
    }
    
    @Override
    public String getBrandingId() {
    	checkInitialized();
    	
    	return BrandingPrefs.getString(getContext(), BrandingPrefs.KEY_BRANDING_ID, "");
    }
    
    private final void runBranding() {
    	LogFacade.debug("DynamicBrandingManagerImpl", "doDynamicBranding() started.");
    	
    	Context context = getContext();
    	
    	// Drops any queued retry, because this pass replaces it.
    	handler.removeCallbacks(this.refreshRunnable);
    	
    	listenerNotifier.onBrandingStarted();

    	// Returns 0 without a request when the content is already current.
    	int contentResult = downloadContent();
    	listenerNotifier.onContentResult(contentResult);
    	
    	int brandingResult = contentResult;
    	// Secondary content runs only after the primary content succeeds and when
    	// secondary_branding is not false. Its result then becomes the pass result.
    	if (0 == contentResult && BrandingConfigStore.getBoolean(context,
    			"secondary_branding", true)) {
    		int secondaryResult = downloadSecondaryContent();
    		listenerNotifier.onSecondaryResult(secondaryResult);
    		brandingResult = secondaryResult;
    	}
    	
    	boolean changed = false;
    	
		synchronized (stateLock) {
			// a result of 5 resets the branding ID
			if (5 == brandingResult) {
				changed = setBrandingIdLocked2("", true);
			}

			// Notifying and setting the state under one lock lets waiters see both together. The
			// notifier only posts, so no listener code runs under the lock.
			listenerNotifier.onBrandingFinished(brandingResult);
			
    		// Any non-zero result goes back to pending, so a retry or a later registerObserver can
    		// run the pass again.
    		brandingState = (0 == brandingResult ? 0 : -2);
			stateLock.notifyAll();
		}
		
		if (changed && null != eventHandler)
			eventHandler.onBrandingIdChanged("");
    	
    	if (0 != brandingResult) {
    		// retry_interval is in seconds, with a default of 36000 and a floor of 3600. Example:
    		// 600 is raised to 3600, giving a delay of 3,600,000 ms.
    		int interval = BrandingConfigStore.getInt(context, "retry_interval", 10 * 3600);
    		if (interval < 3600)
    			interval = 3600;
    		handler.postDelayed(refreshRunnable, interval * 1000L);
    	}
    	
    	LogFacade.debug("DynamicBrandingManagerImpl", "doDynamicBranding() finished.");
    }
    
    private final int downloadContent() {
    	Context context = getContext();
    	
    	int status = 0;
    	
    	String productVersion = ProductProperties.getString(context, "product_verName");
    	String contentVersion = BrandingConfigStore.getString(context, "content_version", null);
    	// The request is skipped when the stored content version already equals the product
    	// version. After success, the product version is stored, so later passes skip it until the
    	// version changes or is cleared.
    	if (!productVersion.equals(contentVersion)) {
    		String brandingId = getBrandingId();
    		String customParams = BrandingPrefs.getString(context, BrandingPrefs.KEY_CUSTOM_PARAMS, "");
    		
        	String requestUrl = BrandingConfigStore.getString(context,
        			"branding_url", "https://branding.provider.example/branding");
    		
    		String downladDir = BrandingConfigStore.getString(context,
    				"download_dir", "branding");
    		String downloadPath = context.getFilesDir().getAbsolutePath() + File.separator + downladDir;
    		
            status = new BrandingContentRequest(context,
            		requestUrl, brandingId, downloadPath, customParams, this).execute();
            if (0 == status)
            	BrandingConfigStore.setString(context, "content_version", productVersion);
    	}
    	
    	return status;
    }
    
    private final int downloadSecondaryContent() {
    	Context context = getContext();
    	
    	int status = 0;
    	
    	String productVersion = ProductProperties.getString(context, "product_verName");
    	String secondaryVersion = BrandingConfigStore.getString(context, "secondary_version", null);
    	// Same version gate as for the primary content, using secondary_version, secondary_url and
    	// secondary_dir.
    	if (!productVersion.equals(secondaryVersion)) {
        	String brandingId = getBrandingId();
    		String customParams = BrandingPrefs.getString(context, BrandingPrefs.KEY_CUSTOM_PARAMS, "");
    		
        	String requestUrl = BrandingConfigStore.getString(context,
        			"secondary_url", "https://resource.provider.example/resource");
    		
    		String downladDir = BrandingConfigStore.getString(context,
    				"secondary_dir", "plugin");
    		String downloadPath = context.getFilesDir().getAbsolutePath() + File.separator + downladDir;
    		
            status = new BrandingSecondaryRequest(
            		context,
            		requestUrl, brandingId, downloadPath, customParams, this).execute();
            if (status == 0)
            	BrandingConfigStore.setString(context, "secondary_version", productVersion);
    	}
    	
    	return status;
    }
    
	private final void clearDownloadedContent() {
		Context context = getContext();
		
		String filesDir = context.getFilesDir().getAbsolutePath() + File.separator;
		
		// restore the settings backed up when the last content was applied, if any
		restoreBackups();
		
		String brandingDir = BrandingConfigStore.getString(context,
				"download_dir", "branding");
		// The directory names are read from the current settings, so deletion follows wherever
		// content was configured to land.
		FileUtils.deleteRecursively(new File(filesDir + brandingDir));
		
		String pluginDir = BrandingConfigStore.getString(context,
				"secondary_dir", "plugin");
		FileUtils.deleteRecursively(new File(filesDir + pluginDir));
	}
	
	private final void restoreBackups() {
		Context context = getContext();
		
		String filesDir = context.getFilesDir().getAbsolutePath() + File.separator;
		
		File file = null;
		
		// Each backup is replayed with a null undo output, so restoring writes no new backup.
		if ((file = new File(filesDir + "config_backup.txt")).isFile()) {
			try {
				JSONObject json = readJsonFile(file);
				String storageName = BrandingConfigStore.getString(context,
						"cfg_storage", "legacy.config_manager");
				if (LogFacade.isLoggable("DynamicBrandingManagerImpl", Log.DEBUG)) {
					LogFacade.debug("DynamicBrandingManagerImpl", "restoreDynamicBrandingSettings(): confi = " + json);
				}
				saveConfiguration(context, json, storageName, null);
			} catch (Exception ex) {
				LogFacade.info("DynamicBrandingManagerImpl", "restoring configurations", ex);
			}
			// Deleted after the attempt even when restoring failed, so a broken backup is not
			// tried again.
			file.delete();
		}
			
		if ((file = new File(filesDir + "provision_backup.txt")).isFile()) {
			try {
				JSONObject json = readJsonFile(file);
				String storageName = BrandingConfigStore.getString(context,
						"provision_storage", ProvisionStorage.Defaults.NAME);
				if (LogFacade.isLoggable("DynamicBrandingManagerImpl", Log.DEBUG)) {
					LogFacade.debug("DynamicBrandingManagerImpl", "restoreDynamicBrandingSettings(): provision = " + json);
				}
				saveConfiguration(context, json, storageName, null);
			} catch (Exception ex) {
				LogFacade.info("DynamicBrandingManagerImpl", "restoring provision", ex);
			}
			file.delete();
		}
		
		if ((file = new File(filesDir + "general_backup.txt")).isFile()) {
			try {
				JSONObject json = readJsonFile(file);
				String storageName = BrandingConfigStore.getString(context,
						"gen_storage", "legacy.config_manager");
				if (LogFacade.isLoggable("DynamicBrandingManagerImpl", Log.DEBUG)) {
					LogFacade.debug("DynamicBrandingManagerImpl", "restoreDynamicBrandingSettings(): gen = " + json);
				}
				saveConfiguration(context, json, storageName, null);
			} catch (Exception ex) {
				LogFacade.info("DynamicBrandingManagerImpl", "restoring general info", ex);
			}
			file.delete();
		}
	}

	@Override
	public void reset() {
		Context context = getContext();
		
        synchronized (this.stateLock) {
		    // Waits for a running pass, as setBrandingId does, so a reset never runs during a
		    // download.
		    while (-1 == this.brandingState) {
		        try {
		    	    this.stateLock.wait();
		        } catch (Exception ex) {}
		    }
		    
			// -2 makes the next registerObserver run a full pass.
			brandingState = -2;
	    	
			BrandingConfigStore.clearConfig(context);

			// Branding prefs are kept when KEY_OLD_CAMPAIGN_NAME is present.
			if (!BrandingPrefs.contains(context, BrandingPrefs.KEY_OLD_CAMPAIGN_NAME))
				BrandingPrefs.clearAll(context);
	    	// Runs after clearConfig, so the download directories and storage names come from the
	    	// config store as clearConfig left it.
	    	clearDownloadedContent();
	    	
	        stateLock.notifyAll();
        }
        
        if (null != this.eventHandler) {
        	// Reports the ID as it is after the clear, which can be "", outside the lock.
        	this.eventHandler.onBrandingIdChanged(getBrandingId());
        }
        
    	super.reset();
	}
}
