/*
 * Maps share triggers, uris and dialog texts for the assistant by position: index i of
 * SHARE_TRIGGERS, SHARE_URIS and SHARE_TEXT_IDS describes the same share case. findShareIndex
 * turns a uri into that index and returns the array length when no triggered match exists, and
 * getShareTextIds then gives the generic texts in the extra last row. handleLastShareUri2 reads
 * the uri saved after a clean check-up and, when the floating status is Safe and any trigger has
 * fired, marks the share status Safe and runs the caller's task in the background.
 */
package com.zenrivio.assistant.share;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.assistant.storage.AssistantStorage;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.share.manager.ShareManager;

public class ShareSessionUtils {
    /**
     * Trigger names share positions with SHARE_URIS; CheckUpManager uses index 4 of both for the
     * widget scan.
     */
    public static final String[] SHARE_TRIGGERS = {
            "vsm_share", "ap_share", "widget_memory_share", "widget_bo_extend_share", "widget_scan_share",
    };
    public static final String[] SHARE_URIS = {"threat", "notable_app", "memory_usage", "battery_optimize", "widget_scan"};
    /**
     * Six rows against five uris: the last row is the one selected by index 5, the not-found
     * result of findShareIndex. Each row holds seven string ids in the same order, from title and
     * summary through tips, content and popup tip to the share body.
     */
    private static final int[][] SHARE_TEXT_IDS = {
            new int[]{
                    ResourceIds.string.assistant_share_title_vsm,
                    ResourceIds.string.assistant_share_summary_vsm,
                    ResourceIds.string.assistant_share_tips,
                    ResourceIds.string.assistant_share_content_vsm,
                    ResourceIds.string.assistant_share_tip_for_popup,
                    ResourceIds.string.assistant_share_vsm_sl,
                    ResourceIds.string.assistant_share_vsm_body,
            },
            new int[]{
                    ResourceIds.string.assistant_share_title_notable_apps,
                    ResourceIds.string.assistant_share_summary_notable_apps,
                    ResourceIds.string.assistant_share_tips,
                    ResourceIds.string.assistant_share_content_notable_apps,
                    ResourceIds.string.assistant_share_tip_for_popup,
                    ResourceIds.string.assistant_share_notable_apps_sl,
                    ResourceIds.string.assistant_share_notable_apps_body,
            },
            new int[]{
                    ResourceIds.string.assistant_share_title_optimize,
                    ResourceIds.string.assistant_share_summary_optimize,
                    ResourceIds.string.assistant_share_tips,
                    ResourceIds.string.assistant_share_content_optimize,
                    ResourceIds.string.assistant_share_tip_for_popup,
                    ResourceIds.string.assistant_share_optimize_sl,
                    ResourceIds.string.assistant_share_optimize_body,
            },
            new int[]{
                    ResourceIds.string.assistant_share_title_battery,
                    ResourceIds.string.assistant_share_summary_battery,
                    ResourceIds.string.assistant_share_tips,
                    ResourceIds.string.assistant_share_content_battery,
                    ResourceIds.string.assistant_share_tip_for_popup,
                    ResourceIds.string.assistant_share_battery_sl,
                    ResourceIds.string.assistant_share_battery_body,
            },
            new int[]{
                    ResourceIds.string.share_dialog_title,
                    ResourceIds.string.share_dialog_summary,
                    ResourceIds.string.assistant_share_tips,
                    ResourceIds.string.share_dialog_content,
                    ResourceIds.string.assistant_share_tip_for_popup,
                    ResourceIds.string.general_share_sl,
                    ResourceIds.string.general_share_body,
            },
            new int[]{
                    ResourceIds.string.share_dialog_title,
                    ResourceIds.string.share_dialog_summary,
                    ResourceIds.string.assistant_share_tips,
                    ResourceIds.string.share_dialog_content,
                    ResourceIds.string.assistant_share_tip_for_popup,
                    ResourceIds.string.general_share_sl,
                    ResourceIds.string.general_share_body,
            },
    };

    /**
     * Example: memory_usage with widget_memory_share fired gives 2; if that trigger has not fired,
     * the uri is unknown or ShareManager is null, the result is 5.
     */
    public static int findShareIndex(Context context, String trigger) {
        int count = SHARE_URIS.length;
        ShareManager shareManager = ShareManager.getInstance(context);
        if (shareManager != null) {
            for (int i = 0; i < count; i++) {
                // A uri matches only when its own paired trigger has fired; the other triggers are
                // not consulted.
                if (SHARE_URIS[i].equals(trigger) && shareManager.isTriggered(SHARE_TRIGGERS[i])) {
                    return i;
                }
            }
        }
        return count;
    }

    public static void handleLastShareUri2(Context context, Runnable runnable) {
        LogFacade.debug("ShareSessionUtils", "handleLastShareUri()");

        StatusManager.Status status = StatusManager.getInstance(context).getCurrentStatus();

        // Nothing happens unless the overall floating status is Safe.
        if (StatusManager.Status.Safe == status) {
            // Reads the uri saved by CheckUpManager after a clean scan; it must be one of
            // SHARE_URIS to go further.
            String trigger = AssistantStorage.getString(context, "last_safe_uri", AssistantStorage.DEFAULT_VALUE);
            // Any fired trigger qualifies here, not only the one paired with the saved uri.
            if (isShareUri2(trigger) && hasTrigger2(context)) {
                // The status update and the caller's runnable are handed to the background
                // executor as two separate tasks.
                BackgroundExecutor.execute(new SafeStatusSetter(context));
                BackgroundExecutor.execute(runnable);
            }
        }
    }

    /**
     * Returns true at the first fired trigger in array order; a null ShareManager counts as no
     * trigger.
     */
    public static boolean hasTrigger2(Context context) {
        ShareManager shareManager = ShareManager.getInstance(context);
        if (shareManager != null) {
            for (String trigger : SHARE_TRIGGERS) {
                if (shareManager.isTriggered(trigger)) {
                    LogFacade.debug("ShareSessionUtils", "hasTrigger() found " + trigger + " is trigger");
                    return true;
                }
            }
            LogFacade.debug("ShareSessionUtils", "hasTrigger() found noting is trigger");
        } else {
            LogFacade.debug("ShareSessionUtils", "hasTrigger() return false because shareManager isEnable() is false");
        }
        return false;
    }

    public static boolean isShareUri2(String trigger) {
        // Null and empty strings are rejected before the comparison loop.
        if (!TextUtils.isEmpty(trigger)) {
            String[] shareURIs = SHARE_URIS;
            for (String str : shareURIs) {
                if (str.equals(trigger)) {
                    LogFacade.debug("ShareSessionUtils", "isShareUri() return true and uri is " + trigger);
                    return true;
                }
            }
            LogFacade.debug("ShareSessionUtils", "isShareUri() return false and uri is " + trigger);
            return false;
        } else {
            LogFacade.debug("ShareSessionUtils", "isShareUri() return false and uri is " + trigger);
            return false;
        }
    }

    public static int[] getShareTextIds(int index) {
        // Valid indexes run from 0 to 5, which covers every value findShareIndex returns; the
        // array handed back is the table's own row.
        return SHARE_TEXT_IDS[index];
    }

    /**
     * Marks the share uri Safe in StatusManager, writing only when it is not already Safe.
     */
    private static class SafeStatusSetter implements Runnable {
        private Context context;

        private SafeStatusSetter(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            StatusManager.Status status = StatusManager.getInstance(context).getStatusForUri("share");
            if (StatusManager.Status.Safe != status) {
                StatusManager.getInstance(context).updateStatus("share", StatusManager.Status.Safe);
            }
        }
    }
}
