package com.zenrivio.activitystack;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.intel.android.service.BaseService;
import com.intel.android.util.SnapshotList;


/**
 * Service "mfe.activity_stack": keeps the app's live activities in creation order, from the
 * application's activity lifecycle callbacks, for finishing or counting them.
 */
public class ActivityStackAgent extends BaseService implements Application.ActivityLifecycleCallbacks {

    private final SnapshotList<Activity> activities = new SnapshotList<Activity>();

    public ActivityStackAgent(Context context) {
        this(context, null);
    }

    public ActivityStackAgent(Context context, AttributeSet attrs) {
        super(context);
    }

    @Override
    public void initialize3() {
        Context context = getContext();
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        }
        super.initialize3();
    }

    @Override
    public String getName2() {
        return "mfe.activity_stack";
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
