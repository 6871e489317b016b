/*
 * Base for floating-window views that follow the service state. showView registers the view as a
 * listener and calls onStateChanged once, so the view reflects the current state at once. hideView
 * unregisters it. Shown, hidden and relayout events are forwarded to a ViewCallback, which must
 * first be set with setUpdateViewRelayoutCallback; until then those events do nothing.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.intel.android.logging.LogFacade;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.junkfilou.JunkFilouListener;

/**
 * This is the base view class for all assistant views.
 *
 * It implements the Listener interface and registers itself with the
 * JunkFilou service when the view is shown.
 */
public abstract class AbstractBaseAssistantView extends FrameLayout implements JunkFilouListener, IBaseAssistantView {

    protected boolean assistantEnabled;
    protected ViewCallback relayoutCallback;
    /**
     * Starts at 1, so setViewDirection(1) on a fresh view does not call onDirectionChanged.
     */
    protected int viewDirection = 1;

    public AbstractBaseAssistantView(Context context) {
        super(context);
        if (LogFacade.isLoggable("AbstractBaseAssistantView", Log.DEBUG)) {
            LogFacade.debug("AbstractBaseAssistantView", "the thread id is " + Thread.currentThread().getName());
        }
    }

    public AbstractBaseAssistantView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (LogFacade.isLoggable("AbstractBaseAssistantView", Log.DEBUG)) {
            LogFacade.debug("AbstractBaseAssistantView", "the thread id is " + Thread.currentThread().getName());
        }
    }

    public AbstractBaseAssistantView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (LogFacade.isLoggable("AbstractBaseAssistantView", Log.DEBUG)) {
            LogFacade.debug("AbstractBaseAssistantView", "the thread id is " + Thread.currentThread().getName());
        }
    }

    @Override
    public void showView() {
        // A new delegate is made per call; it reuses any service implementation already cached by
        // JunkFilouDelegate.
        new JunkFilouDelegate(getContext()).addListener(this);
        onStateChanged();
    }

    /**
     * onViewShown follows startActivity; if startActivity throws, the callback is not told.
     */
    public void launchActivity(Context context, Intent intent) {
        context.startActivity(intent);
        onViewShown();
    }

    /**
     * Only unregisters; onViewHidden is not called here.
     */
    @Override
    public void hideView() {
        // dettach ourselves from our data source
        new JunkFilouDelegate(getContext()).removeListener(this);

    }

    protected void onDirectionChanged(int newDirection) {
        if (LogFacade.isLoggable("AbstractBaseAssistantView", Log.DEBUG)) {
            LogFacade.debug("AbstractBaseAssistantView", "the direction is " + newDirection);
        }
    }

    public boolean isAssistantEnabled() {
        return assistantEnabled;
    }

    public void onViewHidden() {
        if (relayoutCallback != null) {
            relayoutCallback.onViewHidden();
        }
    }

    public void onViewShown() {
        if (relayoutCallback != null) {
            relayoutCallback.onViewShown();
        }
    }

    /**
     * Stores the flag and asks for a new layout pass; visibility is left to callers such as
     * AbsFeatureIconView.
     */
    public void setAssistantEnabled(boolean enabled) {
        assistantEnabled = enabled;
        requestLayout();
    }

    @Override
    public void setUpdateViewRelayoutCallback(ViewCallback callback) {
        this.relayoutCallback = callback;
    }

    @Override
    public void setViewDirection(int newDirection) {
        if (newDirection != viewDirection) {
            viewDirection = newDirection;
            onDirectionChanged(viewDirection);
        }
    }

    /**
     * AbsFeatureIconView calls this after changing visibility so the floating window can adjust.
     */
    public void onRelayoutRequested() {
        if (relayoutCallback != null) {
            relayoutCallback.onRelayoutRequested();
        }
    }
}
