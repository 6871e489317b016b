package com.zenrivio.activitystack;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.service.BaseService;

/**
 * Service "mfe.activity_stack" that AgentRegistry registers. Nothing in the build reads the
 * activity stack yet, so it keeps none; the stack manager that finishes activities comes with the
 * screens.
 */
public class ActivityStackAgent extends BaseService {

    public ActivityStackAgent(Context context) {
        this(context, null);
    }

    public ActivityStackAgent(Context context, AttributeSet attrs) {
        super(context);
    }

    @Override
    public String getName2() {
        return "mfe.activity_stack";
    }
}
