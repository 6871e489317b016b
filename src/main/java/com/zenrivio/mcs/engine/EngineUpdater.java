/*
 * Runs signature and engine updates on the shared scan engine and reports their progress to
 * registered listeners. A request from updateFromFile or updateFromUrl stores the config atoms,
 * and startUpdate submits a command to the scan engine. That command records the version, runs
 * scanUpdate with updateCallback, and compares versions afterwards. The updating flag makes
 * requests that arrive while an update is running do nothing, and the cancelled flag carries a
 * cancel request from listeners to the engine's polling callback.
 */
package com.zenrivio.mcs.engine;

import android.text.TextUtils;
import android.util.Log;

import com.intel.android.util.SnapshotList;
import com.intel.android.logging.LogFacade;
import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.EngineException;
import com.zenrivio.engine.MCSEngineBase;
import com.zenrivio.engine.MCSVersion;
import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.engine.android.MCSEngine;

import java.util.concurrent.atomic.AtomicBoolean;

public final class EngineUpdater {
    /**
     * Listeners get start, status, profile and finish events; returning true from isUpdated is
     * taken as a request to cancel the running update.
     */
    public static interface UpdateListener {
        public void onUpdateStart();

        public void onUpdateStatus(int progress, int total, int increment);

        public void onProfile(UpdateProfile profile);

        public void onFinished(boolean updated, boolean cancelled, boolean engineUpdated);

        public boolean isUpdated();
    }

    private static final String TAG = "McsEngineUpdate";

    private static EngineUpdater instance = null;

    /**
     * Set by startUpdate and cleared in notifyFinished; while true, new update requests return
     * without doing anything.
     */
    private final AtomicBoolean updating = new AtomicBoolean(false);
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Every notification loops over getSnapshot() instead of the list itself.
     */
    private final SnapshotList<UpdateListener> listeners = new SnapshotList<UpdateListener>();
    private int progress = 0;
    private int total = 0;
    private ConfigAtom[] configAtoms = null;
    /**
     * The engine polls reportCancel during scanUpdate: 0 lets it continue and -1 asks it to stop.
     * reportStatus always returns 0.
     */
    private final MCSEngineBase.UpdateCB updateCallback = new MCSEngineBase.UpdateCB() {
        @Override
        public int reportCancel() {
            return isCancelled();
        }

        @Override
        public int reportStatus(int mode, int offset, int total) {
            notifyStatus(mode, offset, total);
            return 0;
        }
    };

    private void notifyStatus(int mode, int offset, int total) {
        progress = mode;
        this.total = offset;
        for (final UpdateListener lis : listeners.getSnapshot()) {
            lis.onUpdateStatus(mode, offset, total);
        }
    }

    /**
     * Reads cancelled first, then clears updating before calling listeners, so a listener may
     * start a new update from onFinished.
     */
    private void notifyFinished(boolean updated, boolean engineUpdated) {
        final boolean isCancelled = cancelled.get();
        progress = 0;
        total = 0;
        updating.set(false);
        for (final UpdateListener lis : listeners.getSnapshot()) {
            lis.onFinished(updated, isCancelled, engineUpdated);
        }
    }

    /**
     * Lazily created singleton; synchronized so only one instance is ever built.
     */
    public static synchronized EngineUpdater getInstance() {
        if (instance == null) {
            instance = new EngineUpdater();
        }

        return instance;
    }

    private EngineUpdater() {
    }

    public String getVersion() {
        return scanEngine.getFullVersion();
    }

    public void addListener(UpdateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(UpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * The path travels as a single atom with code 9; the synchronized check on updating drops the
     * request if an update is already running.
     */
    public synchronized void updateFromFile(final String path) {
        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "updateFromFile path is " + path);
        }

        if (updating.get()) {
            return;
        }

        configAtoms = new ConfigAtom[1];
        configAtoms[0] = new ConfigAtom(9, path);
        startUpdate();
    }

    /**
     * With only sdbUrl the atoms are [18 sdbUrl, 41 forwarder]. With both URLs the mcsUrl atom at
     * index 1 replaces the first forwarder, giving [18 sdbUrl, 19 mcsUrl, 41 forwarder].
     */
    public synchronized void updateFromUrl(final String sdbUrl, final String mcsUrl) {
        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, String.format("updateFromURL sdbUrl %s mcsUrl %s", sdbUrl, mcsUrl));
        }

        if (updating.get()) {
            return;
        }

        if (mcsUrl == null) {
            configAtoms = new ConfigAtom[2];
        } else {
            configAtoms = new ConfigAtom[3];
        }


        if (sdbUrl != null) {
            configAtoms[0] = new ConfigAtom(18, sdbUrl);
            configAtoms[1] = new ConfigAtom(41, new ProfileForwarder());
        }

        if (mcsUrl != null) {
            configAtoms[1] = new ConfigAtom(19, mcsUrl);
            configAtoms[2] = new ConfigAtom(41, new ProfileForwarder());
        }
        startUpdate();
    }

    private void startUpdate() {
        // Clearing cancelled here keeps a cancel request from an earlier update from stopping this
        // one.
        updating.set(true);
        cancelled.set(false);
        final McsScanEngine.Command2 command = new McsScanEngine.Command2() {
            private boolean updated = false;
            private String previousVersion = null;

            // Joins the engine's MCS, XLM and SDB versions with dots; returns null after logging
            // if the engine throws.
            private String getVersionString(MCSEngine engine) {
                try {
                    final MCSVersion version = engine.getVersion();
                    return new StringBuilder(version.getMCSVer()).append(".").append(version.getXLMVer()).append(".")
                            .append(version.getSDBVer()).toString();
                } catch (Exception e) {
                    LogFacade.warn(TAG, e.getMessage(), e);
                }
                return null;
            }

            @Override
            public void onBegin() {
                // Captured before the update so onEngineReady can tell whether the version
                // changed.
                previousVersion = getVersion();
                notifyStart();
            }

            @Override
            public void onEngineReady(MCSEngine engine) throws EngineException {
                engine.scanUpdate(configAtoms, updateCallback);
                final String currentVersion = getVersionString(engine);
                // Any difference, including a null string on one side only, marks the engine as
                // updated.
                if (!TextUtils.equals(previousVersion, currentVersion)) {
                    updated = true;
                }
            }

            @Override
            public void onComplete(boolean updated) {
                LogFacade.debug(TAG, "onFinished succeeded is " + updated);
                notifyFinished(updated, this.updated);
            }

            @Override
            public boolean shouldRefreshVersion() {
                LogFacade.debug(TAG, "engineUpdated " + updated);
                return updated;
            }

            @Override
            public String getDescription() {
                // Shows the file path for file updates and the sdbUrl for URL updates, since each
                // stores that value at index 0.
                return "Update from " + configAtoms[0].getValue();
            }
        };

        scanEngine.submitCommand(command);
        LogFacade.info(TAG, "update request submitted");
    }

    private void notifyStart() {
        for (final UpdateListener lis : listeners.getSnapshot()) {
            lis.onUpdateStart();
        }
    }

    // Returns -1 (cancel) once any listener asks for it; the request is remembered until the next update.
    private int isCancelled() {
        if (!cancelled.get()) {
            for (final UpdateListener listener : listeners.getSnapshot()) {
                // Listeners that return false are skipped; the first one that returns true sets
                // the flag and ends the loop.
                if (!listener.isUpdated()) {
                    continue;
                }
                cancelled.set(true);
                return -1;
            }
            return 0;
        }
        return -1;
    }

    /**
     * Initialized when the singleton is constructed, so getVersion and startUpdate always reach
     * the shared engine.
     */
    private final McsScanEngine scanEngine = McsScanEngine.getInstance();

    /**
     * Inner class so it can reach listeners; an instance rides in the atom with code 41, and null
     * profiles are dropped.
     */
    public class ProfileForwarder implements MCSEngineBase.UpdateProfileCB {
        @Override
        public void reportUpdateProfile(UpdateProfile profile) {
            if (profile == null) {
                return;
            }
            for (final UpdateListener lis : listeners.getSnapshot()) {
                lis.onProfile(profile);
            }
        }
    }
}
