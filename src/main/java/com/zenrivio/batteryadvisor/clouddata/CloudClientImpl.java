package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;

/**
 * Battery Advisor cloud client implementation.
 */
public class CloudClientImpl implements Storage.Listener,CloudFetcher {

    /** The application context. */
    private Context context;

    /** The default server. */
    private final CloudServer defaultServer;

    /** The fetcher name, also is the preference name. */
    private String prefName;

    /** The cloud task. */
    private CloudTask task;

    /** The callback. */
    private CloudFetcher.FetchCallback callback;

    /** The current server. */
    private CloudServer currentServer;


    /**
     * Instantiates a new cloud client implementation.
     * 
     * @param context the context
     * @param prefName the pref name
     * @param task the task
     * @param server the default cloud server info
     */
    public CloudClientImpl(Context context, String prefName, CloudTask task, CloudServer server) {

        this.prefName = prefName;
        this.task = task;
        this.defaultServer = server;
        this.context = context.getApplicationContext();

        // The preference store shares the fetcher's name. Settings are loaded before the listener
        // is added, so currentServer is set before any change callback arrives.
        StorageManagerDelegate storageMan = new StorageManagerDelegate(this.context);
        Storage prefs = (Storage) storageMan.getItem(prefName);

        loadSettings(prefs);
        prefs.addListener(this);
    }

    /**
     * Sets the cloud server.
     * 
     * @param server the new cloud server
     */
    private void setServer(CloudServer server) {
        this.currentServer = server;
    }

    /**
     * Fetch data.
     */
    @Override
    public void fetch() {

        // The task runs off the caller's thread. currentServer is read when the runnable runs, so
        // a settings change made after fetch() but before the run is used.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Any Throwable from the task is logged and swallowed, so the callback fires
                // whether the task succeeded or failed.
                try {
                    task.execute(currentServer);

                } catch (Throwable e) {
                    LogFacade.verbose("CloudClientImpl", "BO cloud", e);
                }
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * Load settings, falling back to the default server values.
     * 
     * @param prefs the preferences
     */
    public void loadSettings(Storage prefs) {
        // Each field falls back to the default on its own. A stored address can therefore be
        // paired with the default key.
        String address = prefs.getString("addr", defaultServer.address);
        String cn = prefs.getString("api", defaultServer.apiName);
        String version = prefs.getString("api_ver", defaultServer.apiVersion);
        String key = prefs.getString("key", defaultServer.key);

        setServer(new CloudServer(address, key, cn, version));
    }

    /**
     * On changed.
     * 
     * @param prefs preferences
     * @param name preference name
     */
    @Override
    public void onChanged(Storage prefs, String name) {
        // Null storage or an empty key name is ignored.
        if (prefs == null || TextUtils.isEmpty(name)) {
            return;
        }
        // Only the four server keys trigger a reload. Other keys, such as "enabled", do not
        // rebuild the server.
        if ("addr".equals(name)
                || "api".equals(name)
                || "api_ver".equals(name)
                || "key".equals(name)) {
            loadSettings(prefs);
        }
    }

    /**
     * Sets the callback.
     * 
     * @param callback the new callback
     */
    @Override
    public void setCallback(FetchCallback callback) {
        this.callback = callback;
    }
}
