/*
 * Single shared controller that links the activation activity to ActivationManager,
 * ActivationFlowHelper and BannerManager, and switches that activity between the manual
 * verification layout and a splash-only layout.
 */
package com.zenrivio.activation;

import android.content.Context;

import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;

public class ActivationUiController {

    private static ActivationUiController instance;

    Context context;
    ConfigManager configManager;
    RegistrationStorage registrationStorage;
    final ActivationActivity activity;

    ActivationManager activationManager;
    ActivationFlowHelper activationHelper;
    private BannerManager statusHelper;

    /**
     * This method provides a single instance of ActivationUiController
     *
     * @param context
     *            context
     * @return singleton instance of the ActivationUiController class
     */
    public synchronized static ActivationUiController getInstance(Context context, ActivationActivity activity) {
        // Only the first caller's activity is kept; activities passed on later calls are ignored
        // until reset().
        if (instance == null) {
            instance = new ActivationUiController(context, activity);
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    private ActivationUiController(Context context, ActivationActivity activity) {
        this.context = context.getApplicationContext();
        configManager = ConfigManager.getInstance(this.context);
        registrationStorage = RegistrationStorage.getInstance(this.context);

        this.activity = activity;

        activationManager = ActivationManager.getInstance(this.context);
        activationHelper = ActivationFlowHelper.getInstance(this.context, activity);
        statusHelper = BannerManager.getInstance(this.context, activity);
    }

    /**
     * Phones clear the screen's pending flag. The manual path shows the verification layout with
     * the banner hidden, and the title is set only after the content view is in place.
     */
    void showActivationView(boolean manual) {
        boolean isTablet = registrationStorage.isTablet();
        if (!isTablet) {
            activity.screen.pendingFlag = false;
        }

        if (manual) {
            activity.setContentView(ResourceIds.layout.activation_auto_verify);
            statusHelper.hideBanner();
        } else {
            activity.setContentView(ResourceIds.layout.splash_screen_only_ui);
        }
        activity.setTitle(registrationStorage.getApplicationName());
    }
}
