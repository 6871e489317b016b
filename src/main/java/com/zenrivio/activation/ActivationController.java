/*
 * Holds one shared controller that gathers the activation singletons for an activation screen and
 * picks which numbered dialog that screen opens. getInstance builds it on the first call only;
 * later calls return the same object and ignore their arguments, so clearInstance must run before
 * a new activity can be bound.
 */
package com.zenrivio.activation;

import android.content.Context;

import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.ConfigManager;

public class ActivationController {

    private static ActivationController instance = null;
    ConfigManager configManager;
    RegistrationStorage registrationStorage;
    ActivationManager services;
    ActivationFlowHelper session;
    private BannerManager banners;
    final ActivationActivity activity;

    Context appContext;

    private ActivationController(Context context, ActivationActivity activityContext) {
        appContext = context.getApplicationContext();
        configManager = ConfigManager.getInstance(appContext);
        registrationStorage = RegistrationStorage.getInstance(appContext);
        activity = activityContext;
        services = ActivationManager.getInstance(appContext);
        session = ActivationFlowHelper.getInstance(appContext, activityContext);
        banners = BannerManager.getInstance(appContext, activityContext);
    }

    public synchronized static ActivationController getInstance(Context context, ActivationActivity activity) {
        if (instance == null) {
            instance = new ActivationController(context, activity);
        }

        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * Reads the pending flag on each call, so the choice follows the registration state stored at
     * the moment the dialog is requested.
     */
    void showActivationDialog() {
        // dialog 2 while an activation is pending, dialog 1 otherwise
        if (registrationStorage.isActivationPending()) {
            activity.showDialog(2);
        } else {
            activity.showDialog(1);
        }
    }
}
