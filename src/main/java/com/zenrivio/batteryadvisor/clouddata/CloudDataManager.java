/*
 * Keeps one process-wide registry of three cloud clients, for lookup, report and battery drain,
 * each built by CloudClientFactory from the application context. Callers obtain the registry
 * through getInstance, fetch a client by name with getData, and call update to pass an update
 * request to every client. An immediate update also runs the first-run checks. These read their
 * own preference stores and hand the fetch to the background executor.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class CloudManager, organize the CloudClient.
 */
public class CloudDataManager {

    /** The client maps. */
    private java.util.Map<String, CloudClient> clients;

    /** The instance. */
    private static volatile CloudDataManager instance;

    /** The context. */
    private Context context;

    /**
     * Instantiates a new cloud manager.
     * 
     * @param context the context
     */
    private CloudDataManager(Context context) {
        this.clients = new HashMap<String, CloudClient>(2);
        // Only the application context is kept, so the long-lived singleton does not hold on to an
        // activity or other short-lived context.
        this.context = context.getApplicationContext();

        // These keys are the names callers pass to getData; any other name yields null from the
        // map.
        clients.put("ba.cloud.client.lookup", CloudClientFactory.create(this.context, "ba.cloud.client.lookup"));
        clients.put("ba.cloud.client.report", CloudClientFactory.create(this.context, "ba.cloud.client.report"));
        clients.put("ba.cloud.client.batterydrain", CloudClientFactory.create(this.context, "ba.cloud.client.batterydrain"));
    }

    /**
     * Gets the single instance of CloudManager.
     * 
     * @param context the context
     * @return single instance of CloudManager
     */
    public static CloudDataManager getInstance(Context context) {
        // Double-checked locking. The volatile field makes the fully built instance visible to
        // other threads, and the second null check stops two threads that both passed the first
        // check from each building a manager. The context passed on the first call is the one kept
        // for the instance's lifetime.
        if (instance == null) {
            synchronized (CloudDataManager.class) {
                if (instance == null) {
                    instance = new CloudDataManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * First-time run lookup task.
     */
    private void runFirstLookup() {
        if (LogFacade.isLoggable("BatteryDrain", 0)) {
            LogFacade.debug("BatteryDrain", "runFirstLookup execute run!");
        }

        StorageManagerDelegate storageMan = new StorageManagerDelegate(context);
        Storage prefs = (Storage) storageMan.getItem("ba.cloud.lookup");

        final String FIRST_RUN = "ba_cloud_lookup_first";

        boolean enabled = prefs.getBoolean("enabled", false);
        // The fetch runs only when lookup is enabled and the first-run flag is still false.
        // Writing the flag before scheduling makes later calls skip it, even if the fetch itself
        // fails.
        if (enabled && !prefs.getBoolean(FIRST_RUN, false)) {
            prefs.edit().putBoolean(FIRST_RUN, true).commit();

            // The fetch is posted rather than run inline, so update does not perform it while
            // holding the manager's lock.
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    clients.get("ba.cloud.client.lookup").fetch();
                }
            });
        }
    }

    /**
     * First-time run battery lookup task.
     */
    private void runFirstLookupBattery() {
        if (LogFacade.isLoggable("BatteryDrain", 0)) {
            LogFacade.debug("BatteryDrain", "runFirstLookupBattery execute run!");
        }
        StorageManagerDelegate storageMan = new StorageManagerDelegate(context);
        Storage prefs = (Storage) storageMan.getItem("ba.drainrate.lookup");

        final String FIRST_RUN = "ba_drain_rate_lookup_first";

        // Applies the same enabled and first-run checks as runFirstLookup, but reads them from the
        // drain-rate preference store and its own flag key.
        boolean enabled = prefs.getBoolean("enabled", false);
        if (enabled && !prefs.getBoolean(FIRST_RUN, false)) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    clients.get("ba.cloud.client.batterydrain").fetch();
                }
            });
        }
    }

    /**
     * Gets the cloud client registered under the given name.
     * 
     * @param name the name
     * @return the data
     */
    public CloudResult getData(String name) {
        CloudResult ret = null;
        // An empty or null name returns null without taking the lock.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        synchronized (this) {
            ret = clients.get(name);
        }
        return ret;
    }

    /**
     * Update.
     * 
     * @param immediate the immediate
     */
    public void update(boolean immediate) {
        // Holding the lock for the whole loop keeps getData and other update calls out until every
        // client has been told and the first-run checks have been made.
        synchronized (this) {
            for (Map.Entry<String, CloudClient> entry : this.clients.entrySet()) {
                entry.getValue().update(immediate);
            }

            if (immediate) {
                runFirstLookup();
                runFirstLookupBattery();
            }
        }
    }
}
