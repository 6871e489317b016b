/*
 * Action fragment that asks for device admin each time it resumes if all conditions are met.
 * StateManager must want the prompt, the config must be available, the SDK must be 16 or higher,
 * and the product must be free-unlimited or not on a free license. Admin must also be inactive,
 * EWS enabled and the user registered. When every check passes, it shows a toast, marks the prompt
 * as shown, and starts the admin enable request.
 */
package com.quavevex.suite.fragments;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.intel.android.logging.LogFacade;
import com.zenrivio.fragment.toolkit.ActionFragment;
import com.zenrivio.property.UserProperties;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.managers.DeviceManager;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DeviceIdUtils;
import com.ixsarix.utils.DisplayUtils;

public class DAFragment extends ActionFragment {

    private void showDeviceAdminIfNeeded() {
        FragmentActivity activity = getActivity();
        // A detached fragment does nothing.
        if(activity != null) {
            if (StateManager.getInstance(activity).shouldShowDeviceAdmin()) {
                ConfigManager cm = ConfigManager.getInstance(activity);
                // Without a ConfigManager, both the prompt and the debug log are skipped.
                if (cm != null) {
                    boolean isFreeUnlimitedProduct = cm.getBooleanConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT);
                    if (DeviceIdUtils.getSDKVersion(activity) >= 16) {
                        // A free license only prompts when the product is free-unlimited.
                        if (isFreeUnlimitedProduct || !cm.isFreeLicense()) {
                            // Admin must still be inactive, so an active admin never gets a second
                            // request.
                            if (!DeviceManager.getInstance((Context) activity).isAdminActive()
                                    && MSSComponentConfig.EWS.isEnabled(activity)
                                    && UserProperties.getBoolean(activity, "user_registered")) {
                                DisplayUtils.showToast(activity, Constants.ToastID.ACENTER_DEVICE_ADMIN, Toast.LENGTH_LONG);
                                // Marked shown before the enable request is started.
                                StateManager.getInstance(activity).setDaShown(true);
                                DeviceManager.getInstance((Context) activity).enableAdmin(activity);
                            }
                        }
                    }
                    // Logged whenever the config is available, whether or not the prompt appeared;
                    // the values are read again after the prompt step.
                    if (LogFacade.isLoggable("DAFragment", Log.DEBUG)) {
                        LogFacade.debug("DAFragment", "isFreeUnlimitedProduct = " + isFreeUnlimitedProduct);
                        LogFacade.debug("DAFragment", "DeviceIdUtils.getSDKVersion(context) = " + DeviceIdUtils.getSDKVersion(activity));
                        LogFacade.debug("DAFragment", "cm.isFree() = " + cm.isFreeLicense());
                        LogFacade.debug("DAFragment", "DeviceManager.getInstance(context).isWSAdminEnabled() = " + DeviceManager.getInstance((Context) activity).isAdminActive());
                        LogFacade.debug("DAFragment", "MSSComponentConfig.EWS.isEnabled(context) = " + MSSComponentConfig.EWS.isEnabled(activity));
                        LogFacade.debug("DAFragment", "shouldShownDeviceAdmin = " + StateManager.getInstance(activity).shouldShowDeviceAdmin());
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        LogFacade.debug("DAFragment", "onResume");
        super.onResume();
        // Runs after super.onResume, on every resume, so the conditions are re-evaluated each time
        // the screen returns.
        showDeviceAdminIfNeeded();
    }
}
