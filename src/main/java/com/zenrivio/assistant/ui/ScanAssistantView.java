/*
 * Assistant icon that starts a check-up when tapped and shows a progress indicator while one runs.
 * It follows CheckUpManager's state: Idle, ScanFail and ScanFinished count as not running, and any
 * other state shows the progress and the running label. The constructor applies the initial state
 * once; after that, the state listener added on show and removed on hide keeps it current.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.intel.android.concurrent.UIThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.assistant.monitor.CheckUpManager;
import com.zenrivio.assistant.monitor.CheckUpManager.CheckUpState;
import com.zenrivio.floatingwindow.AbsFeatureIconView;
import com.zenrivio.floatingwindow.IBaseAssistantView;
import com.zenrivio.resources.ResourceIds;

public class ScanAssistantView extends AbsFeatureIconView implements CheckUpManager.StateListener {
    public ScanAssistantView(Context context, AttributeSet attribute) {
        super(context, attribute);

        LayoutInflater.from(context).inflate(ResourceIds.layout.assistant_scan_view, this);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startScanIfIdle();
                if (relayoutCallback != null) {
                    relayoutCallback.setActionState(IBaseAssistantView.ActionState
                            .ACTION_DONE);
                }
            }
        });

        refreshScanState();
    }

    /**
     * Posted to the UI thread, so it may be called from any thread; it touches the views only when
     * the requested visibility differs from the current one.
     */
    private void setProgressVisible(final boolean visible) {
        UIThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                View progress = findViewById(ResourceIds.id.scan_progress);
                boolean curVisible = progress.getVisibility() == VISIBLE;

                if (visible != curVisible) {
                    progress.setVisibility(visible ? VISIBLE : GONE);
                    TextView lable = (TextView) findViewById(ResourceIds.id.lable);
                    lable.setText(visible ? ResourceIds.string.assistant_checkup_running
                            : ResourceIds.string.assistant_checkup_label);
                }

            }
        });
    }

    private void refreshScanState() {
        CheckUpManager manager = CheckUpManager.getInstance(getContext());
        CheckUpState state = manager.getState();
        if (CheckUpState.Idle == state
                || CheckUpState.ScanFail == state
                || CheckUpState.ScanFinished == state) {
            setProgressVisible(false);
        } else {
            setProgressVisible(true);
        }
    }

    /**
     * A tap during a running check-up starts nothing, but the click handler still sets the action
     * state to done.
     */
    private void startScanIfIdle() {
        CheckUpManager manager = CheckUpManager.getInstance(getContext());
        CheckUpState state = manager.getState();
        if (CheckUpState.Idle == state
                || CheckUpState.ScanFail == state
                || CheckUpState.ScanFinished == state) {
            CheckUpManager.getInstance(getContext()).startCheckUp();
        }
    }

    @Override
    public void showView() {
        super.showView();
        CheckUpManager.getInstance(getContext()).addStateListener(this);
    }

    @Override
    public void onStateChanged(CheckUpState state) {
        LogFacade.debug("ScanAssistantView","onStateChange : " + state);
        refreshScanState();
    }

    @Override
    public void hideView() {
        super.hideView();
        CheckUpManager.getInstance(getContext()).removeStateListener(this);
    }

    @Override
    protected String getFeatureURI() {
        // Feature identifier this icon supplies to the base class.
        return "vsm|aa";
    }
};
