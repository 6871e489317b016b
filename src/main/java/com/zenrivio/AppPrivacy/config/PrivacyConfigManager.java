/*
 * Keeps the privacy SDK's settings in the "ap_sdk" SharedPreferences file and mirrors them in
 * memory. PrivacyConfigManager is a lazily created singleton holding the application context;
 * init() builds the inner PrefsConfigStore, which loads every key, seeds most missing ones, and
 * registers for preference changes. Manager getters and setters delegate to the store, which
 * updates a field and commits its key under s_listenerLock. Setters for enabled, OAS, the scan
 * config and upgradedAa then notify ConfigChangeListeners outside the lock; the missed, retry and
 * pretriggered setters only persist. Commits made to the same preferences by other code flow back
 * through onSharedPreferenceChanged.
 */
package com.zenrivio.AppPrivacy.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.intel.android.logging.LogFacade;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PrivacyConfigManager
{
    /**
     * Created on the first getInstance call that passes a non-null context and never reset
     * afterwards.
     */
    private static PrivacyConfigManager s_instance = null;

    /**
     * Static and set once, so later init() calls keep the existing store instead of building a new
     * one.
     */
    private static boolean s_init = false;

    /**
     * Guards the listener list and also every read and write of the store's fields and
     * preferences, so a field update and its commit happen as one step relative to other store
     * calls.
     */
    private static final Object s_listenerLock = new Object();
    /**
     * Guards only singleton creation in getInstance.
     */
    private static final Object s_instanceLock = new Object();

    private Context m_context = null;

    /**
     * Null until init() runs; every delegating method below dereferences it, so init() must be
     * called before any of them.
     */
    private PrefsConfigStore m_store = null;

    /**
     * Kept free of duplicates by addListener; modified and copied only while holding
     * s_listenerLock.
     */
    private List<ConfigChangeListener> m_listeners = new LinkedList<ConfigChangeListener>();

    /**
     * Creates the singleton on the first call. A null context on that first call returns null and
     * creates nothing; once the instance exists, the context argument is ignored. The application
     * context is stored rather than the caller's, so the singleton does not keep an activity
     * alive.
     */
    public static PrivacyConfigManager getInstance(Context context)
    {
        synchronized (s_instanceLock)
        {
            if (s_instance == null)
            {
                if (context == null)
                {
                    return null;
                }
                s_instance = new PrivacyConfigManager();
                s_instance.m_context = context.getApplicationContext();
            }
            return s_instance;
        }
    }

    /**
     * The store constructor reads all preferences and registers the change listener, so values are
     * available as soon as this returns.
     */
    public void init()
    {

        if (!s_init)
        {
            m_store = new PrefsConfigStore();
            s_init = true;
        }
    }

    /**
     * The store always returns true and notifies listeners with the "apconfig_status" key.
     */
    public boolean setEnabled(boolean enabled)
    {
        return m_store.setEnabled(enabled);
    }

    public boolean isEnabled()
    {
        return m_store.isEnabled();
    }

    public boolean setOasEnabled(boolean enabled)
    {
        return m_store.setOasEnabled(enabled);
    }

    public boolean isOasEnabled()
    {
        return m_store.isOasEnabled();
    }

    /**
     * Returns false and changes nothing when the store rejects the config as invalid.
     */
    public boolean updateConfig(PrivacyConfig config)
    {
        return m_store.applyConfig(config);
    }

    public PrivacyConfig getConfig()
    {
        return m_store.getConfig();
    }

    /**
     * Adds the listener only if no equal listener is already present; returns true even when it
     * was a duplicate.
     */
    public boolean addListener(ConfigChangeListener listener)
    {
        synchronized (s_listenerLock)
        {
            LogFacade.debug("PrivacyConfigMgr", "add config change listener.");
            if (!m_listeners.contains(listener))
            {
                m_listeners.add(listener);
            }
        }
        return true;
    }

    /**
     * Removes the first listener equal to the argument and stops searching; returns true whether
     * or not one was found.
     */
    public boolean removeListener(ConfigChangeListener listener)
    {
        synchronized (s_listenerLock)
        {
            Iterator<ConfigChangeListener> iterator = m_listeners.iterator();
            while (iterator.hasNext())
            {
                if (iterator.next().equals(listener))
                {
                    LogFacade.debug("PrivacyConfigMgr", "remove config change listener.");
                    iterator.remove();
                    break;
                }
            }
        }
        return true;
    }

    /**
     * The list is copied under the lock and listeners are called after releasing it. A listener
     * may therefore add or remove listeners, or call back into the store, without a
     * ConcurrentModificationException, and no callback runs with the lock held. A listener added
     * after the copy misses this notification.
     */
    private void notifyConfigChanged(String changedSetting)
    {
        List<ConfigChangeListener> l = null;

        synchronized (s_listenerLock)
        {
            if (m_listeners == null || m_listeners.size() == 0)
            {
                LogFacade.debug("PrivacyConfigMgr", "no listeners to notify.");
                return;
            }
            l = new LinkedList<ConfigChangeListener>(m_listeners);
        }

        for (ConfigChangeListener listener : l)
        {
            listener.onConfigChanged(changedSetting);
        }
        LogFacade.debug("PrivacyConfigMgr", "config changed notified.");
    }

    /**
     * Persists the flag and notifies listeners with the "apconfig_upgraded_aa" key.
     */
    public void setUpgradedAa(boolean upgraded)
    {
        m_store.setUpgradedAa(upgraded);
    }

    /**
     * Persists only; listeners are not notified for this flag, nor for the missed and retry flags
     * below.
     */
    public void setPretriggered(boolean pretriggered)
    {
        m_store.setPretriggered(pretriggered);
    }

    /**
     * The manager and store offer no setter for this flag, so it changes only when another writer
     * commits "apconfig_odsscan_downloadedapp" and onSharedPreferenceChanged reloads it.
     */
    public boolean isOdsScanDownloaded()
    {
        return m_store.isOdsScanDownloaded();
    }

    public void setHasMissed(boolean has_missed)
    {
        m_store.setHasMissed(has_missed);
    }

    public void setRetry(boolean retry)
    {
        m_store.setRetry(retry);
    }

    public boolean isUpgradedAa()
    {
        return m_store.isUpgradedAa();
    }

    public boolean isPretriggered()
    {
        return m_store.isPretriggered();
    }

    public boolean hasMissed()
    {
        return m_store.hasMissed();
    }

    public boolean isRetry()
    {
        return m_store.isRetry();
    }

    /**
     * In-memory copy of each setting plus the code that keeps it in step with the "ap_sdk" file.
     * Most field initializers are overwritten by loadPreferences during construction, so the
     * effective first-run defaults are the ones passed to the getters there.
     */
    public class PrefsConfigStore implements SharedPreferences.OnSharedPreferenceChangeListener
    {

        private boolean enabled = true;
        private boolean oasEnabled = false;

        private PrivacyConfig config = new PrivacyConfig();

        private int riskLevel = 2;
        private boolean upgradedAa = false;
        private boolean unusedFlag = false;

        /**
         * Last value read from "apconfig_oss_next_time"; stays 0 while that key has never been
         * written.
         */
        private long nextOssTime = 0;

        private boolean odsScanDownloaded = false;

        private boolean ossHasMissed = false;
        private boolean pretriggered = false;

        private boolean retry = false;

        /**
         * Loading happens before registration, so change callbacks for this store cannot arrive
         * while the initial read is in progress.
         */
        public PrefsConfigStore()
        {
            loadPreferences();
            registerListener();
        }

        /**
         * Reads each key with its default and, for most keys, writes a missing entry back so the
         * file holds explicit values; one commit covers all of them. On a fresh install, for
         * example, enabled becomes false, oasEnabled true, ossType 1, ossDate 0, ossTime 0 and
         * riskLevel 2, and these and the other seeded booleans are committed together.
         */
        private void loadPreferences()
        {
            synchronized (s_listenerLock)
            {
                SharedPreferences prefs = m_context.getSharedPreferences("ap_sdk", Context.MODE_PRIVATE);
                boolean shouldCommit = false;
                SharedPreferences.Editor editor = prefs.edit();

                enabled = prefs.getBoolean("apconfig_status", false);
                if (prefs.contains("apconfig_status") == false)
                {
                    editor.putBoolean("apconfig_status", enabled);
                    shouldCommit = true;
                }

                oasEnabled = prefs.getBoolean("apconfig_oas_status", true);
                if (prefs.contains("apconfig_oas_status") == false)
                {
                    editor.putBoolean("apconfig_oas_status", oasEnabled);
                    shouldCommit = true;
                }

                // Each key is read with the same type it is written with in savePreference (int,
                // int, then long), since SharedPreferences throws ClassCastException when a key is
                // read as another type.
                config.ossType = prefs.getInt("apconfig_oss_type", 1);
                if (prefs.contains("apconfig_oss_type") == false)
                {
                    editor.putInt("apconfig_oss_type", config.ossType);
                    shouldCommit = true;
                }

                config.ossDate = prefs.getInt("apconfig_oss_date", 0);
                if (prefs.contains("apconfig_oss_date") == false)
                {
                    editor.putInt("apconfig_oss_date", config.ossDate);
                    shouldCommit = true;
                }

                config.ossTime = prefs.getLong("apconfig_oss_time", 0L);
                if (prefs.contains("apconfig_oss_time") == false)
                {
                    editor.putLong("apconfig_oss_time", config.ossTime);
                    shouldCommit = true;
                }

                config.ossScanDownloadedApp = prefs.getBoolean("apconfig_ossscan_downloadedapp", false);
                if (prefs.contains("apconfig_ossscan_downloadedapp") == false)
                {
                    editor.putBoolean("apconfig_ossscan_downloadedapp", config.ossScanDownloadedApp);
                    shouldCommit = true;
                }

                config.ossDecTraffic = prefs.getBoolean("apconfig_oss_dec_traffic", false);
                if (prefs.contains("apconfig_oss_dec_traffic") == false)
                {
                    editor.putBoolean("apconfig_oss_dec_traffic", config.ossDecTraffic);
                    shouldCommit = true;
                }

                riskLevel = prefs.getInt("apconfig_risk_level", 2);
                if (prefs.contains("apconfig_risk_level") == false)
                {
                    editor.putInt("apconfig_risk_level", riskLevel);
                    shouldCommit = true;
                }

                upgradedAa = prefs.getBoolean("apconfig_upgraded_aa", false);
                if (prefs.contains("apconfig_upgraded_aa") == false)
                {
                    editor.putBoolean("apconfig_upgraded_aa", upgradedAa);
                    shouldCommit = true;
                }

                // The next-time, missed, retry and pretriggered keys are read only when present
                // and are never seeded, so an absent key leaves the field at its initializer
                // value.
                if (prefs.contains("apconfig_oss_next_time"))
                {
                    nextOssTime = prefs.getLong("apconfig_oss_next_time", -1L);
                }

                odsScanDownloaded = prefs.getBoolean("apconfig_odsscan_downloadedapp", false);
                if (!prefs.contains("apconfig_odsscan_downloadedapp"))
                {
                    editor.putBoolean("apconfig_odsscan_downloadedapp", odsScanDownloaded);
                    shouldCommit = true;
                }

                if (prefs.contains("apconfig_oss_has_missed"))
                {
                    ossHasMissed = prefs.getBoolean("apconfig_oss_has_missed", false);
                }

                if (prefs.contains("apconfig_oss_retry"))
                {
                    retry = prefs.getBoolean("apconfig_oss_retry", false);
                }

                if (prefs.contains("apconfig_oss_pretriggered"))
                {
                    pretriggered = prefs.getBoolean("apconfig_oss_pretriggered", false);
                }

                // Nothing is written when every seeded key already existed, so a normal start-up
                // causes no disk write.
                if (shouldCommit)
                {
                    editor.commit();
                }
            }
        }

        /**
         * SharedPreferences holds change listeners only weakly, so this registration lasts only as
         * long as the manager's m_store reference keeps the store reachable.
         */
        public void registerListener()
        {
            SharedPreferences prefs = m_context.getSharedPreferences("ap_sdk", Context.MODE_PRIVATE);
            prefs.registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * Writes the in-memory value of the one field named by setting and commits it
         * synchronously. Callers assign the field first and call this inside s_listenerLock, which
         * is reentrant, so the value written is the one just assigned. An unknown key matches no
         * branch and commits an empty edit.
         */
        public void savePreference(String setting)
        {
            synchronized (s_listenerLock)
            {
                SharedPreferences prefs = m_context.getSharedPreferences("ap_sdk", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                if (setting.equals("apconfig_status"))
                {
                    editor.putBoolean("apconfig_status", enabled);
                }
                else if (setting.equals("apconfig_oas_status"))
                {
                    editor.putBoolean("apconfig_oas_status", oasEnabled);
                }
                else if (setting.equals("apconfig_oss_type"))
                {
                    editor.putInt("apconfig_oss_type", config.ossType);
                }
                else if (setting.equals("apconfig_oss_date"))
                {
                    editor.putInt("apconfig_oss_date", config.ossDate);
                }
                else if (setting.equals("apconfig_oss_time"))
                {
                    editor.putLong("apconfig_oss_time", config.ossTime);
                }
                else if (setting.equals("apconfig_ossscan_downloadedapp"))
                {
                    editor.putBoolean("apconfig_ossscan_downloadedapp", config.ossScanDownloadedApp);
                }
                else if (setting.equals("apconfig_risk_level"))
                {
                    editor.putInt("apconfig_risk_level", riskLevel);
                }
                else if (setting.equals("apconfig_upgraded_aa"))
                {
                    editor.putBoolean("apconfig_upgraded_aa", upgradedAa);
                }
                else if (setting.equals("apconfig_oss_next_time"))
                {
                    // Stores the current clock time rather than the nextOssTime field, so saving
                    // this key stamps the moment of the save.
                    editor.putLong("apconfig_oss_next_time", System.currentTimeMillis());
                }
                else if (setting.equals("apconfig_oss_has_missed"))
                {
                    editor.putBoolean("apconfig_oss_has_missed", ossHasMissed);
                }
                else if (setting.equals("apconfig_oss_retry"))
                {
                    editor.putBoolean("apconfig_oss_retry", retry);
                }
                else if (setting.equals("apconfig_oss_pretriggered"))
                {
                    editor.putBoolean("apconfig_oss_pretriggered", pretriggered);
                }
                else if (setting.equals("apconfig_oss_dec_traffic"))
                {
                    editor.putBoolean("apconfig_oss_dec_traffic", config.ossDecTraffic);
                }
                else if (setting.equals("apconfig_odsscan_downloadedapp"))
                {
                    editor.putBoolean("apconfig_odsscan_downloadedapp", odsScanDownloaded);
                }

                // commit() writes to disk before returning; when the stored value changed,
                // onSharedPreferenceChanged fires for the key and reads that same value back into
                // the field.
                editor.commit();
            }
        }

        /**
         * Updates and persists inside the lock, then notifies after leaving it, so listeners run
         * without s_listenerLock held and see the committed value.
         */
        public void setUpgradedAa(boolean upgradedAa)
        {
            synchronized (s_listenerLock)
            {
                this.upgradedAa = upgradedAa;
                savePreference("apconfig_upgraded_aa");
            }
            notifyConfigChanged("apconfig_upgraded_aa");

        }

        /**
         * An invalid config returns false before anything changes. Otherwise the five scan fields
         * are copied into the store's own config object, so the argument is not kept, and each key
         * is saved. One notification tagged "apconfig_oss_date" then covers the whole update.
         */
        public boolean applyConfig(PrivacyConfig config)
        {

            synchronized (s_listenerLock)
            {
                if (PrivacyConfig.isValid(config) == false)
                {
                    return false;
                }

                this.config.ossType = config.ossType;
                savePreference("apconfig_oss_type");

                this.config.ossTime = config.ossTime;
                savePreference("apconfig_oss_time");

                this.config.ossDate = config.ossDate;
                savePreference("apconfig_oss_date");

                this.config.ossScanDownloadedApp = config.ossScanDownloadedApp;
                savePreference("apconfig_ossscan_downloadedapp");

                this.config.ossDecTraffic = config.ossDecTraffic;
                savePreference("apconfig_oss_dec_traffic");
            }

            notifyConfigChanged("apconfig_oss_date");
            return true;
        }

        public boolean isUpgradedAa()
        {
            synchronized (s_listenerLock)
            {
                return upgradedAa;
            }
        }

        /**
         * Returns true on every call; listeners learn of the change through the "apconfig_status"
         * notification.
         */
        public boolean setEnabled(boolean enabled)
        {
            synchronized (s_listenerLock)
            {
                this.enabled = enabled;
                savePreference("apconfig_status");
            }
            notifyConfigChanged("apconfig_status");
            return true;
        }

        public boolean isEnabled()
        {
            synchronized (s_listenerLock)
            {
                return this.enabled;
            }
        }

        public boolean setOasEnabled(boolean enabled)
        {
            synchronized (s_listenerLock)
            {
                this.oasEnabled = enabled;
                savePreference("apconfig_oas_status");
            }
            notifyConfigChanged("apconfig_oas_status");
            return true;
        }

        public boolean isOasEnabled()
        {
            synchronized (s_listenerLock)
            {
                return oasEnabled;
            }
        }

        /**
         * Returns the store's own PrivacyConfig object, not a copy, so the caller sees later
         * updates to it; edits made directly through it are neither saved nor notified, which
         * applyConfig does.
         */
        public PrivacyConfig getConfig()
        {
            synchronized (s_listenerLock)
            {
                return config;
            }
        }

        /**
         * Persists without notifying listeners.
         */
        public void setHasMissed(boolean has_missed)
        {
            synchronized (s_listenerLock)
            {
                this.ossHasMissed = has_missed;
                savePreference("apconfig_oss_has_missed");
            }

        }

        public void setRetry(boolean retry)
        {
            synchronized (s_listenerLock)
            {
                this.retry = retry;
                savePreference("apconfig_oss_retry");
            }

        }

        public void setPretriggered(boolean pretriggered)
        {
            synchronized (s_listenerLock)
            {
                this.pretriggered = pretriggered;
                savePreference("apconfig_oss_pretriggered");
            }

        }

        public boolean isPretriggered()
        {
            synchronized (s_listenerLock)
            {
                return pretriggered;
            }
        }

        public boolean hasMissed()
        {
            synchronized (s_listenerLock)
            {
                return ossHasMissed;
            }
        }

        public boolean isRetry()
        {
            synchronized (s_listenerLock)
            {
                return retry;
            }
        }

        public boolean isOdsScanDownloaded()
        {
            synchronized (s_listenerLock)
            {
                return odsScanDownloaded;
            }
        }

        /**
         * Runs after commits to the "ap_sdk" file, including this store's own savePreference
         * commits, and reloads the one changed key into memory under the same lock. The missed,
         * retry and pretriggered keys have no branch here, so commits to them from elsewhere are
         * not reloaded.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
        {
            synchronized (s_listenerLock)
            {
                if (key.equals("apconfig_status"))
                {
                    this.enabled = prefs.getBoolean("apconfig_status", true);
                }
                else if (key.equals("apconfig_oas_status"))
                {
                    this.oasEnabled = prefs.getBoolean("apconfig_oas_status", true);
                }
                else if (key.equals("apconfig_oss_type"))
                {
                    this.config.ossType = prefs.getInt("apconfig_oss_type", 0);
                }
                else if (key.equals("apconfig_oss_date"))
                {
                    this.config.ossDate = prefs.getInt("apconfig_oss_date", 0);
                }
                else if (key.equals("apconfig_oss_time"))
                {
                    this.config.ossTime = prefs.getLong("apconfig_oss_time", 0L);
                }
                else if (key.equals("apconfig_ossscan_downloadedapp"))
                {
                    this.config.ossScanDownloadedApp = prefs.getBoolean("apconfig_ossscan_downloadedapp", false);
                }
                else if (key.equals("apconfig_risk_level"))
                {
                    this.riskLevel = prefs.getInt("apconfig_risk_level", 0);
                }
                else if (key.equals("apconfig_upgraded_aa"))
                {
                    this.upgradedAa = prefs.getBoolean("apconfig_upgraded_aa", false);
                }
                else if (key.equals("apconfig_oss_next_time"))
                {
                    // The current time is returned only when the key is no longer in the file,
                    // such as after a removal.
                    this.nextOssTime = prefs.getLong("apconfig_oss_next_time", System.currentTimeMillis());
                }
                else if (key.equals("apconfig_odsscan_downloadedapp"))
                {
                    this.odsScanDownloaded = prefs.getBoolean("apconfig_odsscan_downloadedapp", false);
                }
                return;
            }
        }
    }
}
