/*
 * Container icon that inflates a child layout on show and hides itself when its children are all
 * hidden. showView inflates layoutResId into this view and walks the tree. Each descendant that is
 * both an IBaseAssistantView and an ExcludedView gets this view as its relayout callback and is
 * shown; hideView undoes both. Those children then call onRelayoutRequested, which recomputes
 * shouldHide and passes the request upward. Action-state and switchView calls from children are
 * forwarded to this view's own relayoutCallback, and a view direction set here is pushed to every
 * assistant descendant.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.intel.android.logging.LogFacade;
import com.zenrivio.floatingwindow.AssistantIconView;
import com.zenrivio.floatingwindow.ExcludedView;
import com.zenrivio.floatingwindow.IBaseAssistantView;
import com.zenrivio.resources.ResourceIds;

public class OverlappedAssistantIconView extends AssistantIconView implements
        IBaseAssistantView.ViewCallback {
    private final static String TAG = "OverlappedAssistantIconView";
    /**
     * Layout inflated by showView; the constructor sets it through initLayoutResId, which
     * subclasses may override.
     */
    protected int layoutResId;
    private boolean shouldHide = false;

    public OverlappedAssistantIconView(Context context) {
        this(context, null);
    }

    public OverlappedAssistantIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlappedAssistantIconView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        initLayoutResId();

    }

    /**
     * Recurses depth-first, so nested assistant views at any depth get the direction.
     */
    private void propagateViewDirection(ViewGroup parentView, int direct) {
        int count = parentView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parentView.getChildAt(i);

            if (child instanceof IBaseAssistantView)
                ((IBaseAssistantView) child).setViewDirection(direct);
            if (child instanceof ViewGroup)
                propagateViewDirection((ViewGroup) child, direct);
        }
    }

    /**
     * Checks direct children only. Apart from the unloaded-count case, the result is true only
     * when there is at least one child and every child is GONE; INVISIBLE counts as shown. An
     * empty container returns false and so stays visible.
     */
    private boolean allChildrenHidden(ViewGroup parentView) {
        int count = parentView.getChildCount();

        for (int i = 0; i < count; i++) {
            View child = parentView.getChildAt(i);

            // if the hog view count is not loaded, then treat all the children as hidden.
            if (child instanceof HogAppsView) {
                 if (((HogAppsView) child).isCountLoaded() == false) {
                     return true;
                 }
            }
        }

        boolean isAllHidden = true;

        for (int i = 0; i < count; i++) {
            View child = parentView.getChildAt(i);
            if (LogFacade.isLoggable(TAG, 3)) {
                LogFacade.debug(TAG, "the child's visibility is"
                        + child.getVisibility());
                LogFacade.debug(TAG, "the child is" + child);
            }

            if (child.getVisibility() != GONE) {
                isAllHidden = false;
                break;
            }
        }
        return count > 0 && isAllHidden;
    }

    private void attachRelayoutCallbacks(ViewGroup parentView) {
        int count = parentView.getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = parentView.getChildAt(i);

            // Both interfaces are required. A child matching only one is skipped but is still
            // searched for nested matches.
            if (child instanceof IBaseAssistantView && child instanceof ExcludedView) {
                ((IBaseAssistantView) child).setUpdateViewRelayoutCallback(this);
                ((IBaseAssistantView) child).showView();
            }
            if (child instanceof ViewGroup) {
                attachRelayoutCallbacks((ViewGroup) child);
            }
        }
    }

    private void detachRelayoutCallbacks(ViewGroup parentView) {
        int count = parentView.getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = parentView.getChildAt(i);

            if (child instanceof IBaseAssistantView && child instanceof ExcludedView) {
                ((IBaseAssistantView) child).setUpdateViewRelayoutCallback(null);
                ((IBaseAssistantView) child).hideView();
            }

            if (child instanceof ViewGroup) {
                detachRelayoutCallbacks((ViewGroup) child);
            }
        }
    }

    @Override
    public void showView() {
        super.showView();
        // Children must exist before attachRelayoutCallbacks walks the tree, hence inflation comes
        // first.
        LayoutInflater.from(getContext()).inflate(layoutResId, this);
        attachRelayoutCallbacks(this);
    }

    @Override
    public void hideView() {
        super.hideView();
        detachRelayoutCallbacks(this);
    }

    @Override
    public void onRelayoutRequested() {
        // Recomputes the hide state from the children, then updates the parent's visibility before
        // passing the relayout up.
        if (allChildrenHidden(this))
            setShouldHide(true);
        else
            setShouldHide(false);
        updateParentVisibility();
        super.onRelayoutRequested();
    }

    protected void initLayoutResId() {
        layoutResId = ResourceIds.layout.assistant_hog_apps_or_in_app_notification;
    }

    @Override
    public void setActionState(IBaseAssistantView.ActionState actionState) {
        if (relayoutCallback != null) {
            relayoutCallback.setActionState(actionState);
        }
    }

    public void setShouldHide(boolean shouldHide) {
        // Visibility changes only when the flag actually flips.
        if (this.shouldHide != shouldHide) {
            this.shouldHide = shouldHide;
            if (LogFacade.isLoggable(TAG, 3))
                LogFacade.debug(TAG, "mShouldHide = " + this.shouldHide);
            setVisibility(this.shouldHide ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void setViewDirection(int direction) {
        super.setViewDirection(direction);
        propagateViewDirection(this, direction);
    }

    @Override
    public void switchView() {
        if (relayoutCallback != null)
            relayoutCallback.switchView();
    }

    @Override
    public void switchView(String featureUri) {
        if (relayoutCallback != null)
            relayoutCallback.switchView(featureUri);
    }
}
