/*
 * Shows a floating assistant popup anchored to a given view on the left or right screen edge, and
 * swaps the view inside it to match the view name published by the FloatingViewManager singleton.
 * start or onCreate reads the edge from the intent, records the screen size and builds the window.
 * initWindow inflates the edge-specific layout, wires each assistant child view to this object as
 * its callback, registers as an observer and loads the current view. Each manager notification
 * reloads the view on the UI thread, and dismissing the popup runs release, which detaches
 * children, unregisters and may send a close report.
 */
package com.zenrivio.floatingwindow;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.concurrent.UIThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.assistant.ui.DetailsWindowManagerImpl;
import com.zenrivio.assistant.ui.SensorsManager;
import com.zenrivio.property.ProductProperties;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.report.IReportDelegate;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;

import java.lang.reflect.Constructor;
import java.util.Observable;
import java.util.Observer;

/**
 * Serves as the relayout and action callback for its child views, the toggle click listener, the
 * popup's dismiss listener and an observer of the view manager.
 */
public class AssistantPopupWindow implements IBaseAssistantView.ViewCallback, View.OnClickListener,
        PopupWindowHolder.DismissListener, Observer {

    private View contentView;

    private String viewName;

    /**
     * Built in initWindow and null before that, so the methods that use it check for null first.
     */
    private PopupWindowHolder popup = null;
    private View anchorView;
    private PopupLifecycleListener callback;
    private WindowManager windowManager;

    /**
     * True shows normal_main_panel and false hides it; it is changed only through setExpanded, so
     * the panel is refreshed only on a real change.
     */
    private boolean expanded = false;

    /**
     * Set only after initWindow returns without throwing; until then updateWidth does nothing, so
     * relayout requests made during setup are ignored.
     */
    private boolean initialized = false;

    /**
     * Becomes true once a child reports onViewHidden, and is exposed through isReady.
     */
    private boolean ready = false;

    // default is showing on the right side
    private boolean onRightEdge = true;

    /**
     * Display size in pixels, filled in by onCreate and passed as measure hints in initWindow.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    private Context context = null;

    /**
     * The content's natural width, measured once in initWindow and reused by every updateWidth
     * call.
     */
    private int popupWidth;

    private int yOffset;

    private ActivityManager activityManager;

    /**
     * Last action reported by a child. If it is still ACTION_NONE while the default view shows,
     * release sends a close-without-action report.
     */
    private IBaseAssistantView.ActionState actionState;
    private final int defaultMargin = 10;

    /**
     * Keeps the application context rather than the one passed in; nothing is inflated or shown
     * until start or onCreate runs.
     */
    public AssistantPopupWindow(Context context, View anchorView, int yOffset) {
        this.actionState = IBaseAssistantView.ActionState.ACTION_NONE;
        this.anchorView = anchorView;
        this.context = context.getApplicationContext();
        this.yOffset = yOffset;
        activityManager = (ActivityManager) (this.context
                .getSystemService(Context.ACTIVITY_SERVICE));
    }

    /**
     * Walks the whole view tree and sets direction 0 on assistant views for the left edge and 1
     * for the right edge. ExcludedView children are skipped themselves, but their descendants are
     * still visited because the recursion test is separate.
     */
    private void updateChildDirections(ViewGroup view) {
        int childCount = view.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = view.getChildAt(i);

            if (child instanceof IBaseAssistantView
                    && !(child instanceof ExcludedView)) {
                if (!onRightEdge) {
                    ((IBaseAssistantView) child)
                            .setViewDirection(0);
                } else {
                    ((IBaseAssistantView) child)
                            .setViewDirection(1);
                }
            }

            if (child instanceof ViewGroup) {
                updateChildDirections((ViewGroup) child);
            }
        }

    }

    /**
     * Applies the current expanded state before loading. This order matters: loadView calls
     * setExpanded(false), which does nothing while expanded is already false, so with the initial
     * false value it is this collapse that actually hides the main panel.
     */
    private void refreshView(String name) throws ClassNotFoundException,
            NoSuchMethodException {
        refreshExpanded();
        loadView(name);
        onRelayoutRequested();
    }

    /**
     * Refreshes only on a change; for example, setExpanded(true) while already expanded neither
     * shows anything nor relays out.
     */
    private void setExpanded(boolean expanded) {
        if (this.expanded != expanded) {
            this.expanded = expanded;
            refreshExpanded();
        }
    }

    /**
     * Links each assistant view in the tree, except ExcludedView ones (whose subtrees are still
     * walked), to this window, then tells each one to show itself. detachChildViews undoes this
     * and runs before children are removed.
     */
    @SuppressWarnings("rawtypes")
    private void attachChildViews(ViewGroup view) {
        int childCount = view.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = view.getChildAt(i);

            if (child instanceof IBaseAssistantView
                    && !(child instanceof ExcludedView)) {
                ((IBaseAssistantView) child)
                        .setUpdateViewRelayoutCallback(AssistantPopupWindow.this);
                ((IBaseAssistantView) child).showView();
            }

            if (child instanceof ViewGroup) {
                attachChildViews((ViewGroup) child);
            }
        }
    }

    /**
     * Reports the screen first. For the default name it empties slide_content, hides the toggle
     * and expands the main panel. For any other name it builds the class by reflection through its
     * public single-Context constructor. A missing class or constructor is logged and rethrown; a
     * failure while creating or inserting the view is only logged.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void loadView(String name) throws ClassNotFoundException,
            NoSuchMethodException {
        reportViewShown(name);
        if (TextUtils.equals(name, FloatingViewManager.VIEW_NAME_DEFAULT)) {
            ViewGroup content = (ViewGroup) contentView
                    .findViewById(ResourceIds.id.slide_content);
            // Old children are detached before removal, so they drop this callback and get hidden.
            detachChildViews(content);
            content.removeAllViews();
            ((ImageView) contentView.findViewById(ResourceIds.id.toggle))
                    .setVisibility(View.GONE);
            setExpanded(true);
            onRelayoutRequested();
        } else {
            Constructor constructor = null;

            try {
                Class classRef = Class.forName(name);
                constructor = classRef
                        .getConstructor(new Class[] { Context.class });

            } catch (Exception e1) {
                LogFacade.debug("AssistantPopupWindow",
                        "The constructor may be proguarded!");
                throw e1;
            }

            AbstractBaseAssistantView baseAssistantView = null;
            if (constructor != null) {
                try {
                    baseAssistantView = (AbstractBaseAssistantView) constructor
                            .newInstance(new Object[] { context });

                    ViewGroup content = (ViewGroup) contentView
                            .findViewById(ResourceIds.id.slide_content);
                    detachChildViews(content);
                    content.removeAllViews();

                    baseAssistantView.setLayoutParams(
                            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                    // The new view fills the container's width, is attached, and the panel is then
                    // collapsed.
                    content.addView(baseAssistantView);
                    attachChildViews(content);
                    setExpanded(false);
                    onRelayoutRequested();

                    // Once a specific detail view is in place, the manager's status monitors are
                    // stopped.
                    FloatingViewManager.getInstance(context).stopMonitor();
                } catch (Exception e) {
                    LogFacade.verbose("AssistantPopupWindow",
                            "Exception happen when switch details windows!", e);
                }

            }
        }
    }

    private void detachChildViews(ViewGroup view) {
        int childCount = view.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = view.getChildAt(i);
            if (child instanceof IBaseAssistantView
                    && !(child instanceof ExcludedView)) {
                ((IBaseAssistantView) child).setUpdateViewRelayoutCallback(null);
                ((IBaseAssistantView) child).hideView();
            }

            if (child instanceof ViewGroup) {
                detachChildViews((ViewGroup) child);
            }
        }
    }

    /**
     * Sends one screen report, but only when reporting is available and the name is non-empty. The
     * label defaults to the green-state screen and is then chosen by name. For the battery view,
     * the charge variant is used when the charge state equals 2, or when sensors are inactive and
     * the battery_optimize status is Reminding.
     */
    private void reportViewShown(String name) {
        IReportDelegate manager = new ReportManagerDelegate(
                context);
        if (manager.isAvailable() && !TextUtils.isEmpty(name)) {
            Report r = ReportBuilder.createReport("screen");
            r.put("feature", "Convenience");
            String screen = "Widget - Green State";
            if (name.equals(DetailsWindowManagerImpl.VIEW_NAME_AP)) {
                screen = "Widget - Notable Privacy Issue";
            } else if (name.equals(DetailsWindowManagerImpl.VIEW_NAME_MEM)) {
                screen = "Widget - Low Memory";
            } else if (name.equals(DetailsWindowManagerImpl.VIEW_NAME_BO)) {
                screen = "Widget - Battery";
                if (RemainTimeManager.getInstance(context).getChargeState() == 2) {
                    screen = "Widget - Battery - Charge";
                } else if (!SensorsManager.getInstance(context).isActive()
                        && StatusManager
                                .getInstance(context)
                                .getStatusForUri("battery_optimize") == StatusManager.Status.Reminding) {
                    screen = "Widget - Battery - Charge";
                }
            } else if (name.equals(DetailsWindowManagerImpl.VIEW_NAME_VSM)) {
                screen = "Widget - Threat Detected";
            }

            r.put("screen", screen);
            r.put("userInitiated", "true");

            manager.report(r);
        }
    }

    /**
     * Notifies the lifecycle callback after the children are attached but before the first view
     * load. Any exception from refreshView propagates to onCreate.
     */
    private void initWindow() throws ClassNotFoundException,
            NoSuchMethodException {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (!onRightEdge) {
            // inflate with a non-null root attaches the layout to that new FrameLayout and returns
            // the FrameLayout, so contentView is the wrapper.
            contentView = layoutInflater.inflate(
                    ResourceIds.layout.assistant_floating_window_left, new FrameLayout(
                            context));
        } else {
            contentView = layoutInflater.inflate(
                    ResourceIds.layout.assistant_floating_window_right, new FrameLayout(
                            context));
        }

        popup = new PopupWindowHolder(contentView);

        updateChildDirections((ViewGroup) contentView);

        attachChildViews((ViewGroup) contentView);

        if (callback != null) {
            callback.onAttach();
        }

        // Registering before reading the name means any later change reaches update.
        FloatingViewManager.getInstance(context).addObserver(this);
        viewName = FloatingViewManager.getInstance(context).getViewName();

        if (!TextUtils.equals(viewName, FloatingViewManager.VIEW_NAME_DEFAULT)) {
            setActionState(IBaseAssistantView.ActionState.ACTION_IGNORED);
        }

        refreshView(viewName);
        // Mode 0 is MeasureSpec.UNSPECIFIED, so the screen size is only a hint and the measured
        // width is the content's natural width.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, 0),
                View.MeasureSpec.makeMeasureSpec(screenHeight, 0));

        popupWidth = contentView.getMeasuredWidth();

        popup.setWidth(popupWidth);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setYOffset(yOffset);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));

        popup.setListener(this);

        // The toggle flips the expanded state through onClick.
        contentView.findViewById(ResourceIds.id.toggle).setOnClickListener(this);

        TextView productName = (TextView) contentView
                .findViewById(ResourceIds.id.product_name);
        productName.setText(ProductProperties.getString(context,
                "product_name"));

        updatePosition();
    }

    /**
     * Shows the popup at the anchor with top-right or top-left gravity to match the edge; the y
     * offset was already given to the holder.
     */
    private void updatePosition() {
        if (popup != null) {

            if (onRightEdge) {
                popup.show(anchorView, Gravity.RIGHT|Gravity.TOP, 0, 0);
            } else {
                popup.show(anchorView, Gravity.LEFT|Gravity.TOP, 0, 0);
            }

        }
    }

    /**
     * Reapplies the stored width with wrap-content height. It is called on every relayout request
     * but acts only once initialization has completed.
     */
    private void updateWidth() {
        if (initialized && contentView != null && popup != null) {
            popup.update(0, 0, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }
    }

    private void refreshExpanded() {
        if (expanded) {
            expand();
        } else {
            collapse();
        }
    }

    /**
     * Both expand and collapse request a relayout, which resizes the popup only after
     * initialization.
     */
    private void expand() {
        if (contentView != null) {
            contentView.findViewById(ResourceIds.id.normal_main_panel).setVisibility(
                    View.VISIBLE);
            if (LogFacade.isLoggable("AssistantPopupWindow", Log.DEBUG)) {
                LogFacade.debug("AssistantPopupWindow", "expand");
            }
            onRelayoutRequested();
        }
    }

    private void collapse() {
        if (contentView != null) {
            contentView.findViewById(ResourceIds.id.normal_main_panel).setVisibility(
                    View.GONE);
            if (LogFacade.isLoggable("AssistantPopupWindow", Log.DEBUG)) {
                LogFacade.debug("AssistantPopupWindow", "collapse");
            }
            onRelayoutRequested();
        }
    }

    /**
     * Builds a widget event labelled CloseWithoutAction. The &cd11 field maps Safe to Green, Risk
     * to Red and Reminding to Orange, and is left unset for any other status.
     */
    private void reportCloseWithoutAction() {
        IReportDelegate reportManager = new ReportManagerDelegate(
                context);
        if (reportManager.isAvailable()) {
            Report r = null;
            r = ReportBuilder.createReport("event");
            r.put("event", "widget_acted_upon");
            r.put("category", "Widget");
            r.put("action", "Widget Action");
            r.put("feature", "Convenience");
            r.put("label", "CloseWithoutAction");
            r.put("interactive", "true");
            r.put("userInitiated", "true");
            r.put("desired", "true");
            StatusManager.Status current = StatusManager.getInstance(context).getCurrentStatus();
            if (current == StatusManager.Status.Safe) {
                r.put("&cd11", "Green");
            } else if (current == StatusManager.Status.Risk) {
                r.put("&cd11", "Red");
            } else if (current == StatusManager.Status.Reminding) {
                r.put("&cd11", "Orange");
            }
            reportManager.report(r);
        }

    }

    /**
     * Runs when the popup is dismissed: stops the manager's monitors, unregisters so no later
     * update reloads a view, detaches children and informs the callback. The close report is sent
     * only if the manager still names the default view and no action was recorded; actionState is
     * then reset.
     */
    protected void release() {
        FloatingViewManager.getInstance(context).stopMonitor();
        FloatingViewManager.getInstance(context).deleteObserver(this);
        detachChildViews((ViewGroup) contentView);
        if (callback != null) {
            callback.onDetach();
        }

        if (TextUtils.equals(FloatingViewManager.getInstance(context).getViewName(),
                FloatingViewManager.VIEW_NAME_DEFAULT) && actionState == IBaseAssistantView.ActionState.ACTION_NONE) {
            reportCloseWithoutAction();
        }
        actionState = IBaseAssistantView.ActionState.ACTION_NONE;
    }

    /**
     * Same as onCreate.
     */
    public void start(Intent intent) {
        onCreate(intent);
    }

    public void setCallback(PopupLifecycleListener callback) {
        this.callback = callback;
    }

    @Override
    public void onDismiss() {
        release();
    }

    /**
     * Reads IS_ON_RIGHT_EDGE, keeping the current value (true at first) when the extra is absent,
     * then records the display size and builds the window. If building throws, initialized stays
     * false and onViewShown posts a dismiss of the popup, if one was created.
     */
    @SuppressLint("InlinedApi")
    public void onCreate(Intent intent) {
        LogFacade.debug("AssistantPopupWindow", "onCreate");

        onRightEdge = intent
                .getBooleanExtra("IS_ON_RIGHT_EDGE", onRightEdge);

        if (LogFacade.isLoggable("AssistantPopupWindow", Log.DEBUG)) {
            LogFacade.debug("AssistantPopupWindow", "the isOnRightEdge is  "
                    + onRightEdge);
        }
        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);

        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;

        try {
            initWindow();
            initialized = true;
        } catch (Exception e) {
            LogFacade.verbose("AssistantPopupWindow", "exception happened!", e);
            onViewShown();
        }
    }

    public boolean isReady() {
        return ready;
    }
    /**
     * Marks the window ready and posts the dismiss through UIThreadHandler instead of dismissing
     * directly.
     */
    @Override
    public void onViewHidden(){
        ready=true;
        UIThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                if(popup!=null){
                    popup.dismiss();
                }
            }
        });
    }
    /**
     * Also dismisses the popup, but without setting ready; onCreate uses it to close the window
     * after a setup failure.
     */
    @Override
    public void onViewShown() {
        
        UIThreadHandler.post(new Runnable() {
            
            @Override
            public void run() {
                if(popup!=null){
                    popup.dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        setExpanded(!expanded);
    }

    /**
     * ACTION_IGNORED is never stored, so the previous state is kept. Any other value replaces it
     * and decides whether release reports a close without action.
     */
    @Override
    public void setActionState(IBaseAssistantView.ActionState actionState) {
        if (actionState != IBaseAssistantView.ActionState.ACTION_IGNORED) {
            this.actionState = actionState;
        }
    }

    /**
     * Asks the manager to recompute the view from its monitors; if the name changes, the result
     * comes back through update.
     */
    @Override
    public void switchView() {
        FloatingViewManager.getInstance(context).updateViewName();
    }

    /**
     * Posted so the manager sets the name on the UI thread; an equal name causes no notification.
     */
    @Override
    public void switchView(final String newViewName) {
        UIThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                FloatingViewManager.getInstance(context).updateViewName(
                        newViewName);
            }
        });

    }

    /**
     * Observer hook for the view manager. It ignores its arguments, rereads the name on the UI
     * thread and reloads the view, logging lookup failures instead of propagating them.
     */
    @Override
    public void update(Observable observable, Object data) {
        UIThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                viewName = FloatingViewManager.getInstance(context)
                        .getViewName();
                try {
                    loadView(viewName);
                } catch (Exception e) {
                    LogFacade.info("AssistantPopupWindow", "error", e);
                }
            }
        });
    }
  

    /**
     * Child views call this when their size changes; it only reapplies the stored width.
     */
    @Override
    public void onRelayoutRequested() {
        updateWidth();
    }
}
