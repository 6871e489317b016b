/*
 * Tracks Service start commands so that redelivered commands that already finished can be skipped,
 * and decides when the service may stop. beginCommand returns a token for each command that should
 * run, or null for one that already completed. finishCommand records that token's completion. The
 * highest finished id and the ids still pending below it are kept in memory and written to
 * SharedPreferences. When no pending ids remain, the service is stopped with the highest finished
 * id.
 */
package com.zenrivio.utils;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;

import com.intel.android.logging.LogFacade;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AsyncServiceControl {
    private static final String TAG = "AsyncServiceControl";

    public static final class ServiceToken {
        private final WeakReference<Service> serviceRef;
        private final long generation;
        private final int commandId;

        private ServiceToken(final Service service, final long generation, final int commandId) {
            this.serviceRef = new WeakReference<>(service);
            this.generation = generation;
            this.commandId = commandId;
        }
    }

    private final SharedPreferences prefs;
    private long generation;
    private final Set<Integer> pendingIds = new HashSet<>();
    private int maxFinishedId;

    public AsyncServiceControl(final Context context, final String name) {
        // Mode 0 is MODE_PRIVATE. The constructor reloads the last finished id and the pending
        // ids. An entry whose key is not a number stops the loop, so any entries after it are not
        // loaded.
        this.prefs = context.getSharedPreferences(name, 0);
        this.maxFinishedId = this.prefs.getInt("max_finished_id", 0);
        try {
            for (Map.Entry<String, ?> entry : this.prefs.getAll().entrySet()) {
                if ("P.M".equals(entry.getValue())) pendingIds.add(Integer.parseInt(entry.getKey()));
            }
        } catch (Exception ex) {
            LogFacade.info(TAG, "AsyncServiceControl()", ex);
        }
    }

    public synchronized ServiceToken beginCommand(
            final Service service, final int flags, final int startId)
    {
        // A start id of 1 with no flags marks a fresh start, so the generation is bumped to
        // invalidate older tokens and all stored progress is wiped.
        if (1 == startId && 0 == flags) {
            ++generation;

            maxFinishedId = 0;
            pendingIds.clear();
            prefs.edit().clear().putInt("max_finished_id", maxFinishedId).commit();
        }

        // Ids above the last finished id have not run yet, and commands without redelivery or
        // retry flags always run.
        if (startId > maxFinishedId || 0 == flags) return new ServiceToken(service, generation, startId); // yes

        // A redelivered id at or below the last finished id runs only if it was recorded as still
        // pending.
        if (pendingIds.contains(startId)) { // maybe
            LogFacade.debug(TAG, "It's a pending command.");
            return new ServiceToken(service, generation, startId);
        }

        LogFacade.debug(TAG, "It's not a pending command.");
        return null; // no
    }

    public synchronized void finishCommand(final ServiceToken token) {
        // A token from before the last fresh start is ignored, so it cannot alter the reset state.
        if (token.generation != generation) return;
        if (token.commandId > maxFinishedId) {
            // Every id skipped over becomes pending. Example: with maxFinishedId 2, finishing
            // command 5 marks 3 and 4 pending and sets maxFinishedId to 5.
            final int beginId = maxFinishedId + 1;
            final SharedPreferences.Editor editor = prefs.edit();
            for (int id = beginId; id < token.commandId; ++id) {
                pendingIds.add(id);
                editor.putString(String.valueOf(id), "");
            }
            maxFinishedId = token.commandId;
            editor.putInt("max_finished_id", maxFinishedId);
            editor.commit();
        } else if (pendingIds.remove(token.commandId)) {
            prefs.edit().remove(String.valueOf(token.commandId)).commit();
        }

        // Service.stopSelf(int) stops the service only if maxFinishedId is its most recent start
        // id, so a newer start keeps it running.
        if (pendingIds.isEmpty()) {
            final Service service = token.serviceRef.get();
            if (null != service) service.stopSelf(maxFinishedId);
        }
    }
}
