/*
 * Connects the so feature to the component lifecycle. Initialize registers this object with a
 * JunkFilouDelegate and then refreshes. Each later state change pushes the configured so_share
 * threshold to ShareManager, and reset clears the com.zenrivio.so.cfg store through SOConfig.
 */
package com.zenrivio.so;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.component.ComponentAction;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.junkfilou.JunkFilouListener;
import com.zenrivio.share.manager.ShareManager;

public class SOComponent implements ComponentAction, JunkFilouListener {

    private Context appContext;

    public SOComponent(Context context, AttributeSet attrs) {
        // Keeps the application context rather than the one passed in, so this long-lived listener
        // does not hold a shorter-lived context.
        appContext = context.getApplicationContext();
    }

    /* (non-Javadoc)
     * @see com.zenrivio.component.ComponentAction#initialize()
     */
    @Override
    public void initialize() {
        new JunkFilouDelegate(appContext).addListener(this);
        refresh();
    }

    private void refresh() {
    }

    @Override
    public void reset() {
        SOConfig.reset(appContext);
    }

	@Override
	public void onStateChanged() {
		refresh();
		// Reads so_share_threshold from the so config store and uses 5 when the store returns its
		// default.
		ShareManager.getInstance(appContext).setThreshold("so_share",
                SOConfig.getInt(appContext, "so_share_threshold", 5));
	}
}
