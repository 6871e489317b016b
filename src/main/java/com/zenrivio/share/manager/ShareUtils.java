package com.zenrivio.share.manager;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.logging.LogFacade;
import com.intel.android.storage.StorageManagerDelegate;
import com.zenrivio.share.popup.ShareDialogBuilder;

public class ShareUtils {

    // Action codes: 0 = share, 1 = not now, 2 = later, 3 = don't ask again
    private static class ShareAction implements Runnable {
        private int action;
        private Context context;

        private ShareAction(int action, Context context) {
            this.action = action;
            this.context = context;
        }

        @Override
        public void run() {
            if (0 == this.action) {
                ShareManager.getInstance(context).setShared2(true);
            } else if (1 == this.action) {
                ShareManager.getInstance(context).setShared2(false);
            } else if (2 == this.action) {
                ShareManager.getInstance(context).clearTriggerCount();
                ShareManager.getInstance(context).startCoolDown();
            } else if (3 == this.action) {
                ShareManager.getInstance(context).disableUserSharing();
            }
        }
    }
    
    /**
     * Returns 1 only when this increment reaches the threshold outside cool-down and listeners
     * have been posted. An empty name or a zero count does nothing and returns 0.
     */
    public static long increaseTriggerCount(Context context, String name, long count) {

        if(!TextUtils.isEmpty(name) && count != 0L){
            LogFacade.debug("ShareUtils", "increaseTriggerCount with " + name);
            long ret = ShareManager.getInstance(context).increaseTriggerCount2(name, count) > 0 ? 1 : 0;
            return ret;
        } else {
            return 0;
        }
    }

    public static void showShareDialog(Context context, String title, String message,
            String sharePrompt, String laterText, String dontAskText, String learnText,
            String remindText) {
        // auto_close_interval is in seconds, so the default 30 gives a timeout of 30,000 ms.
        long timeout = ((ShareConfig) new StorageManagerDelegate(context).getItem("share.cfg")).getInt("auto_close_interval", 30) * 1000L;
        // Share maps to action 0 and later maps to 1, which counts as a decline. The neutral
        // button maps to 3, which stops asking. Action 2 runs before the dialog is shown: it
        // clears the counts and starts a fresh cool-down.
        showShareDialogWithTimeout(context, title, message, sharePrompt, laterText, dontAskText,
                learnText, remindText, timeout, new ShareAction(
                        0, context), new ShareAction(
                        1, context), new ShareAction(
                        3, context), new ShareAction(
                        2, context));

    }

    /**
     * r4 runs synchronously before the dialog is built. r1, r2 and r3 are attached to the
     * positive, negative and neutral buttons. Null or empty texts are not passed to the builder.
     */
    public static void showShareDialogWithTimeout(Context context, String title, String message,
            String sharePrompt, String laterText, String dontAskText, String learnText,
            String remindText, long timeout, Runnable r1, Runnable r2, Runnable r3, Runnable r4) {
        if (r4 != null) {
            r4.run();
        }

        ShareDialogBuilder builder = new ShareDialogBuilder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        if (!TextUtils.isEmpty(sharePrompt)) {
            builder.setPositiveText(sharePrompt);
        }

        if (!TextUtils.isEmpty(laterText)) {
            builder.setNegativeText(laterText);
        }

        if (!TextUtils.isEmpty(remindText)) {
            builder.setLinkText(remindText);
        }
        if (!TextUtils.isEmpty(dontAskText)) {
            builder.setCancelText(dontAskText);
        }
        if (!TextUtils.isEmpty(learnText)) {
            builder.setNeutralText(learnText);
        }

        builder.setTimeout(timeout);
        builder.setOnPositive(r1);
        builder.setOnNegative(r2);
        builder.setOnNeutral(r3);

        builder.show();
    }

    /**
     * @param context
     *            reference to Context
     * @param title
     *            dialog title
     * @param message
     *            dialog body message
     * @param sharePrompt
     *            text for share button
     * @param laterText
     *            text for later button
     * @param dontAskText
     *            text for cancel button
     * @param learnText
     *            text for Learn more button
     * @param remindText
     *            text for remind button
     * @param r1
     *            callback for sharePrompt button
     * @param r2
     *            callback for laterText button
     * @param r3
     *            callback for the neutral button
     * @param r4
     *            run before the dialog is shown
     */
    public static void showShareDialogWithCallbacks(Context context, String title, String message,
            String sharePrompt, String laterText, String dontAskText, String learnText,
            String remindText, Runnable r1, Runnable r2, Runnable r3, Runnable r4) {
        long timeout = ((ShareConfig) new StorageManagerDelegate(context).getItem("share.cfg")).getInt("auto_close_interval", 30) * 1000L;
        showShareDialogWithTimeout(context, title, message, sharePrompt, laterText, dontAskText,
                learnText, remindText, timeout, r1, r2, r3, r4);
    }

    /**
    * @param count
    *            result of increaseTriggerCount
    * @return true if the share should be triggered
    */
    public static boolean isShareTriggered(long count) {
        LogFacade.debug("ShareUtils", "shouldTriggerShare: " + count);
        return 1L == count;
    }

    /**
     * 
     * @param context
     *            reference to Context
     * @param name
     *            trigger name
     * @return true if auto sharing is enabled, the cool down is over and the
     *         trigger count reached its threshold, false otherwise.
     */
    public static boolean isTriggered(Context context, String name) {
        return ShareManager.getInstance(context).isTriggered(name);
    }
}
