/*
 * Creates a stateless plugin for each activity. After every resume, the plugin posts a task to the
 * UI thread that reads the top of the activity window's visible display frame and stores it as the
 * status bar height in FloatingWindowManager. Once a nonzero height is stored, later resumes do
 * nothing.
 */
package com.zenrivio.assistant;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;

import com.intel.android.concurrent.UIThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.app.ActivityPlugin;
import com.zenrivio.app.ActivityPluginAdapter;
import com.zenrivio.app.ActivityPluginFactory;
import com.zenrivio.assistant.ui.FloatingWindowManager;

public class ActivityLifeCycleTrackPluginFactory implements ActivityPluginFactory {

    /**
     * Both arguments are unused.
     */
    public ActivityLifeCycleTrackPluginFactory(Context context, AttributeSet attrs) {
    }

    public static class ActivityTrackPlugin extends ActivityPluginAdapter{
        @Override
        public void onActivityResumed(final Activity activity) {
            super.onActivityResumed(activity);

            // Posted to the UI thread handler, so the measurement runs after onActivityResumed
            // returns rather than inside it.
            UIThreadHandler.get().post(new Runnable() {
                @Override
                public void run() {
                    updateWindowTopOffset(activity);
                }
            });
        }
    }

    // Records the status bar height once, taken from the visible frame of the activity's window.
    private static void updateWindowTopOffset(Activity activity) {
        if (activity == null) {
            return;
        }

        // A stored height of zero means it has not been measured yet; any nonzero value stops
        // further measurement.
        if (FloatingWindowManager.getInstance(activity).getStatusBarHeight() != 0) {
            return;
        }

        final Window window = activity.getWindow();
        if (window == null) {
            return;
        }

        final View decor = window.getDecorView();
        if (decor == null) {
            return;
        }

        Rect visibleFrame = new Rect();
        decor.getWindowVisibleDisplayFrame(visibleFrame);
        // A top of 0, as in a full-screen window, is not stored, so the next resume tries again. A
        // frame whose top is 63 stores a height of 63.
        if (visibleFrame.top > 0) {
            FloatingWindowManager.getInstance(activity).setStatusBarHeight(visibleFrame.top);
        }
    }

    @Override
    public ActivityPlugin createPlugin(Activity activity) {
        LogFacade.debug("AssistantActivityPlugin", "createPlugin..");
        // Each activity gets its own plugin, which holds no state.
        return new ActivityTrackPlugin();
    }

}
