/*
 * A feature tile that counts battery hog apps on a background thread. It shows itself with a count
 * label only when its "bo" feature is on and the count is above zero. showView starts the count,
 * draws the tile at once as count 0, and sets a click handler that opens HogAppsActivity by
 * action. The thread posts its result to the UI thread, which sets countLoaded and calls
 * onCountLoaded to redraw the tile and request a relayout.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.concurrent.UIThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.batteryadvisor.rank.AppRankCalculator;
import com.zenrivio.floatingwindow.AbsFeatureIconView;
import com.zenrivio.floatingwindow.IBaseAssistantView;
import com.zenrivio.floatingwindow.ViewStateListener;
import com.zenrivio.resources.R;

public class HogAppsView extends AbsFeatureIconView implements CountCallback, ViewStateListener{
    /**
     * Becomes true once a count has been delivered on the UI thread; this class never resets it.
     */
    private boolean countLoaded = false;

    public HogAppsView(Context context) {
        super(context);
    }

    public HogAppsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HogAppsView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    /**
     * Each call starts a new thread, so every showView call runs another count, and each result is
     * delivered when it is ready.
     */
    private void loadHogCount(Context context, CountCallback callback) {
        new LoadBoostAppscountThread(context, callback).start();
    }

    @Override
    public void showView() {
        super.showView();
        loadHogCount(getContext(), this);       
        // Drawing with 0 first keeps the tile hidden until the real count arrives.
        onCountLoaded(0);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Context context = arg0.getContext();
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

                intent.setAction("com.zenrivio.assistant.ui.HogAppsActivity");
                // The action is marked done before the activity is launched.
                if (relayoutCallback != null) {
                    relayoutCallback.setActionState(IBaseAssistantView.ActionState.ACTION_DONE);
                }
                launchActivity(context, intent);
                reportWidgetAction("Battery Hog Apps");
            }
        });
    }
    
    @Override
    public void onCountLoaded(int count) {// Called with the number of hog apps once it is known
        Context context = getContext();                 
        View icon = findViewById(R.id.icon);
        ImageView notifyCount = (ImageView) findViewById(R.id.notifycount);
        TextView label = (TextView)findViewById(R.id.lable);        
        // The tile shows only when the feature is on and the count is positive. A count of 1 uses
        // the singular label; any other count is formatted into the plural label, so 3 fills in 3.
        if(this.isFeatureEnabled() && count > 0) {
            setVisibility(VISIBLE);
            setEnabled(true);
            setClickable(true);
            icon.setEnabled(true);
            if (count == 1) {
                label.setText(context.getString(R.string.assistant_hogapps_label_1));
            }
            else {
                label.setText(context.getString(R.string.assistant_hogapps_label_n,
                        count));
            }
            
            // The badge stays hidden here because the label already carries the count.
            notifyCount.setVisibility(GONE);
        } else {
            setVisibility(GONE);
        }
                        
        if (LogFacade.isLoggable("HogAppsView", Log.DEBUG)) {
            LogFacade.debug("HogAppsView", 
                "onCountGetted count = " + count);
            LogFacade.debug("HogAppsView", 
                "this view is  " + this);
            LogFacade.debug("HogAppsView", 
                "this view visibility is  " + this.getVisibility());
        }                       
        // Relayout is requested in both branches because the visibility may have changed.
        onRelayoutRequested();
    }

    @Override
    public void hideView() {
        super.hideView();
    }

    @Override
    protected String getFeatureURI() {
        return "bo";
    };
    
    private class LoadBoostAppscountThread extends Thread {
        private Context mContext;
        private CountCallback mCallback;

        protected LoadBoostAppscountThread(Context context, CountCallback callback) {
            super();
            mContext = context;
            mCallback = callback;
        }

        @Override
        public void run() {
            // With no callback, the count is skipped entirely.
            if (mCallback != null) {
                // The count runs on this background thread; only the delivery below touches the
                // view.
                final int count = new AppRankCalculator().countHogApps(mContext);
                UIThreadHandler
                        .post(new Runnable() {
                            @Override
                            public void run() {                                
                                countLoaded = true;
                                mCallback.onCountLoaded(count);
                            }
                        });
            }
        }
    }

    public boolean isCountLoaded() {
        return countLoaded;
    }

    @Override
    public void setUpdateViewRelayoutCallback(IBaseAssistantView.ViewCallback callback) {
        super.setUpdateViewRelayoutCallback(callback);
        // The new Exception records the caller's stack in the verbose log; nothing is thrown.
        if (LogFacade.isLoggable("HogAppsView", Log.DEBUG)) {
            LogFacade.verbose("HogAppsView", 
            "setUpdateViewRelayoutCallback as " + callback, new Exception());    
        }            
    }
    
}
