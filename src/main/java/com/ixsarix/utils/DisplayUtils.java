/*
 * Turns fixed dialog and toast identifiers into alert dialogs and toasts for the user.
 * createDialog maps a DialogID to a title and message. It takes them from string resources,
 * RegistrationStorage, ConfigManager and StateManager, builds a dialog with one OK button and
 * attaches searchKeyListener. It then either shows the dialog or, when the static showImmediately
 * flag is false, keeps the strings in pendingTitle and pendingMessage. createDialogWithText sets
 * that flag around a single createDialog call and copies the pending strings into caller views.
 * Toasts go from getToastMessage to showLongToast, which re-shows the toast from a background task
 * for a requested number of milliseconds.
 */
package com.ixsarix.utils;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

public class DisplayUtils {

    private static final String TAG = "DisplayUtils";

    private static Drawable cachedDrawable = null;
    private static ColorStateList cachedColorStateList = null;
    /**
     * Attached to every dialog this class builds. Returning true for the search key consumes that
     * key press, so the dialog's default key handling never sees it. Every other key returns false
     * and is handled normally.
     */
    public static final DialogInterface.OnKeyListener searchKeyListener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_SEARCH;
        }
    };
    /**
     * Written at the start of every createDialog call, before the switch. It therefore holds the
     * latest requested id even when DISCLAIMER_0 returns no dialog or showing the dialog fails.
     */
    public static Constants.DialogID lastDialogId = Constants.DialogID.OK;
    public static Constants.DialogID defaultDialogId = Constants.DialogID.OK;

    /**
     * Resource ids passed together to StringUtils.formatTimeLeft for the trial-info dialog, in the
     * order several days, one day, today, expired.
     */
    private static final int[] trialInfoStrings = {
        ResourceIds.string.ws_payment_trial_info_days,
        ResourceIds.string.ws_payment_trial_info_1day,
        ResourceIds.string.ws_payment_trial_info_today,
        ResourceIds.string.ws_payment_trial_info_expired,
    };

    /**
     * Read by createDialog to choose between showing the dialog and stashing its strings. Only
     * createDialogWithText sets it to false, and it sets it back to true right after its one
     * createDialog call.
     */
    private static boolean showImmediately = true;
    /**
     * Filled only when a dialog is built without being shown. They keep the last deferred strings
     * until the next deferred call overwrites them.
     */
    private static String pendingTitle = "";
    private static String pendingMessage = "";

    /**
     * Builds the dialog for id, with listener on its single OK button, and normally shows it at
     * once. Returns null for DISCLAIMER_0 and when show() throws; otherwise returns the dialog
     * whether or not it was shown.
     */
    public static Dialog createDialog(final Context context,
            Constants.DialogID id, DialogInterface.OnClickListener listener) {
        String strMsg = "";
        String strTitle = "";

        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.debug(TAG,
                    "Showing dialog - " + id.toString());
        }

        lastDialogId = id;
        com.zenrivio.app.AlertDialog dialog = null;
        String valueAllowedTelco = "";

        ConfigManager cm = ConfigManager.getInstance(context);
        RegistrationStorage rs = RegistrationStorage.getInstance(context);
        // Read once here and used as the title or as a template argument in many cases below; the
        // default case also uses it as the title.
        String appName = rs.getApplicationName();
        switch (id) {
            // Returns null before any dialog is built, so callers must handle null here;
            // lastDialogId has already been set to DISCLAIMER_0.
            case DISCLAIMER_0: {
                return dialog;
            }
            case DISCLAIMER_SE: {
                strMsg = context.getString(ResourceIds.string.ws_disclaimer_se);
                strTitle = context.getString(ResourceIds.string.ws_disclaimer);
                break;
            }
            case PAYMENT_TRIAL_INFO: {
                final boolean isLicenseFree = cm.isFreeLicense();
                final long remainingTime = rs.getTrialRemainingTime(false);
                long remainingDays = 0;
                // A negative remaining time leaves remainingDays at 0. Otherwise the milliseconds
                // are rounded up to whole days, so any part of a day counts as a day. With
                // INTERVAL_DAY at 86,400,000 ms, 129,600,000 ms (1.5 days) gives (129,600,000 +
                // 86,399,999) / 86,400,000 = 2. An exact day gives 1, and 0 gives 0.
                if (remainingTime >= 0) {
                    remainingDays = (remainingTime + AlarmManager.INTERVAL_DAY - 1)
                            / AlarmManager.INTERVAL_DAY;
                }

                // The free-licence flag and the day count go to formatTimeLeft together with the
                // four trial strings, and it returns the message text.
                strMsg = StringUtils.formatTimeLeft(context, trialInfoStrings, isLicenseFree,
                        remainingDays);

                strTitle = appName;
                break;
            }

            case ERROR_NO_INTERNET: {
                strMsg = context.getResources().getString(ResourceIds.string.ws_activation_sms_error_timeout);

                strTitle = rs.getApplicationName();
                break;
            }

            // Only a title is set for this id, so the message stays empty. PIN_CHANGE_MISMATCH,
            // INVALID_EMAIL, INVALID_PASSWORD and INVALID_DATA_ENTERED below work the same way.
            // createDialogWithText hides the message view when it finds an empty message.
            case GENERAL_INPUT_ERROR: {
                strTitle = context.getResources().getString(ResourceIds.string.ws_banner_error_message_plural);
                break;
            }

            case MSISDN_ZERO_PREFIX: {
                strMsg = context.getResources().getString(ResourceIds.string.ws_msisdn_zero_prefix_error_msg);
                strTitle = context.getResources().getString(ResourceIds.string.ws_msisdn_format_error_title);
                break;
            }
            case MSISDN_ERROR: {
                strMsg = context.getResources().getString(ResourceIds.string.ws_msisdn_format_error_msg);
                strTitle = context.getResources().getString(ResourceIds.string.ws_msisdn_format_error_title);
                break;
            }
            // The title is set to the empty string, so this dialog carries only the mismatch
            // message.
            case MSISDN_MISMATCH: {
                strMsg = context.getResources().getString(ResourceIds.string.ws_msisdn_mismatch);
                strTitle = "";
                break;
            }

            case ACTIVATION_MSISDN_VERIFICATION_ERROR: {
                strMsg = context.getResources().getString(
                        ResourceIds.string.ws_activation_msisdn_verification_error_msg);
                strTitle = context.getResources().getString(
                        ResourceIds.string.ws_activation_msisdn_verification_error_title);
                break;
            }

            case PIN_SMS_DESCRIPTION: {
                // formatTemplate fills the resource template with the application name as its only
                // argument.
                strMsg = StringUtils.formatTemplate(context.getResources().getString(
                        ResourceIds.string.ws_pin_sms_description_msg), new String[]{appName});
                strTitle = context.getResources().getString(
                        ResourceIds.string.ws_pin_sms_description_title);
                break;
            }

            case PIN_SMS_NOT_ACCEPTED: {
                strMsg = StringUtils.formatTemplate(context.getResources().getString(
                        ResourceIds.string.ws_pin_sms_not_accepted_msg), new String[]{appName});
                strTitle = context.getResources().getString(
                        ResourceIds.string.ws_pin_sms_not_accepted_title);
                break;
            }

            case PIN_FORMAT_ERROR: {
                strMsg = context.getResources().getString(ResourceIds.string.ws_pin_format_error_msg);
                strTitle = context.getString(ResourceIds.string.ws_banner_error_message);
                break;
            }

            case PIN_INCORRECT: {
                strMsg = context.getResources().getString(ResourceIds.string.ws_pin_incorrect_msg);
                strTitle = context.getResources().getString(ResourceIds.string.ws_pin_incorrect_title);
                break;
            }

            case PIN_OLD_INCORRECT: {
                strMsg = context.getResources().getString(ResourceIds.string.ws_change_pin_old_pin_incorrect);
                strTitle = context.getResources().getString(ResourceIds.string.ws_pin_format_error_title);
                break;
            }

            case PIN_CHANGE_MISMATCH: {
                strTitle = context.getResources().getString(ResourceIds.string.ws_pin_format_error_title);
                break;
            }

            case CHANGE_PIN_MISMATCH: {
                strMsg = context.getResources().getString(ResourceIds.string.ws_change_pin_new_pins_match_error);
                strTitle = context.getResources().getString(ResourceIds.string.ws_pin_format_error_title);
                break;
            }

            case CHANGE_PIN_FORMAT_ERROR: {
                strMsg = context.getResources().getString(ResourceIds.string.ws_pin_format_error_msg);
                strTitle = context.getResources().getString(ResourceIds.string.ws_pin_format_error_title);
                break;
            }

            case PIN_TEMP_EXPIRED: {
                strMsg = context.getResources().getString(ResourceIds.string.ws_pin_temp_expired_msg);
                strTitle = context.getResources().getString(ResourceIds.string.ws_pin_temp_expired_title);
                break;
            }

            case PIN_TEMP_SENT: {
                // The TEMP_PIN_VALIDITY_PERIOD value is divided by 60000 in integer arithmetic and
                // turned into a string, so any remainder is dropped: 900000 gives "15", and so
                // does 959999. The destination and this count fill the template in that order.
                String tpv = "" + cm.getLongConfig(ConfigManager.Configuration.TEMP_PIN_VALIDITY_PERIOD) / 60000L;
                String to = RegistrationStorage.getInstance(context).getTempPinDestination(true, false);
                strMsg = StringUtils.formatTemplate(context.getResources().getString(
                        ResourceIds.string.ws_pin_temp_sent_msg), new String[]{to, tpv});
                strTitle = context.getResources().getString(ResourceIds.string.ws_pin_temp_sent_title);
                break;
            }

            case PIN_TEMP_INVALID_SIM: {
                strMsg = context.getResources().getString(ResourceIds.string.ws_pin_temp_invalid_sim);
                strTitle = context.getResources().getString(ResourceIds.string.ws_pin_temp_error);
                break;
            }

            case ACTIVATION_ERROR_TIMEOUT: {
                strMsg = context.getResources().getString(ResourceIds.string.ws_activation_error_timeout);
                strTitle = context.getResources().getString(ResourceIds.string.ws_activation_error_title);
                break;
            }

            case ACTIVATION_SMS_ERROR_TIMEOUT: {
                strMsg = context.getResources().getString(ResourceIds.string.ws_activation_sms_error_timeout);
                strTitle = context.getResources().getString(ResourceIds.string.ws_activation_error_title);
                break;
            }

            case ERROR_INVALID_SIM_STATE: {
                strMsg = context.getResources().getString(ResourceIds.string.ws_error_invalid_sim_state);
                strTitle = context.getResources().getString(ResourceIds.string.ws_activation_error_title);
                break;
            }

            case ERROR_EXPORT_COMPLIANT_BLOCK: {
                strMsg = StringUtils.formatTemplate(context.getResources().getString(
                        ResourceIds.string.ws_error_export_compliant_block), new String[]{appName});
                strTitle = appName;
                break;
            }

            case TELCO_NOT_SUPPORTED: {
                valueAllowedTelco = "";
                // If getSpecificConfigValue throws UseConfigSpecificMethod, the exception is
                // ignored and valueAllowedTelco stays empty, so the template's second argument is
                // an empty string.
                try {
                    valueAllowedTelco = cm.getSpecificConfigValue(ConfigManager.Configuration.ALLOW_TELCO).getValue();
                } catch (UseConfigSpecificMethod u) {
                }
                strMsg = StringUtils.formatTemplate(context.getString(ResourceIds.string.ws_telco_not_supported), 
                        new String[]{appName, valueAllowedTelco});
                strTitle = rs.getApplicationName();
                break;
            }

            case INVALID_EMAIL: {
                strTitle = context.getString(ResourceIds.string.ws_banner_error_message);
                break;
            }

            case INVALID_PASSWORD: {
                strTitle = context.getString(ResourceIds.string.ws_banner_error_message);
                break;
            }

            case PASSWORD_MISMATCH: {
                strMsg = context.getString(ResourceIds.string.ws_password_mismatch);
                strTitle = rs.getApplicationName();
                break;
            }

            case INVALID_DATA_ENTERED: {
                strTitle = context.getString(ResourceIds.string.ws_banner_error_message);
                break;
            }

            case C2DM_SUCCESS: {
                strMsg = context.getString(ResourceIds.string.ws_c2dm_success);
                strTitle = rs.getApplicationName();
                break;
            }

            case C2DM_SERVICE_NOT_AVAILABLE_ERROR: {
                strMsg = context.getString(ResourceIds.string.ws_c2dm_service_not_available_error);
                strTitle = rs.getApplicationName();
                break;
            }

            case C2DM_ACCOUNT_MISSING_ERROR: {
                strMsg = StringUtils.formatTemplate(context.getString(ResourceIds.string.ws_c2dm_account_missing_error), new String[]{appName});
                strTitle = rs.getApplicationName();
                break;
            }

            case C2DM_AUTHENTICATION_FAILED_ERROR: {
                strMsg = context.getString(ResourceIds.string.ws_c2dm_authentication_failed_error);
                strTitle = rs.getApplicationName();
                break;
            }

            case C2DM_TOO_MANY_REGISTRATIONS_ERROR: {
                strMsg = context.getString(ResourceIds.string.ws_c2dm_too_many_registrations_error);
                strTitle = rs.getApplicationName();
                break;
            }

            case C2DM_INVALID_SENDER_ERROR: {
                strMsg = context.getString(ResourceIds.string.ws_c2dm_invalid_sender_error);
                strTitle = rs.getApplicationName();
                break;
            }

            case C2DM_PHONE_REGISTRATION_ERROR: {
                strMsg = context.getString(ResourceIds.string.ws_c2dm_phone_registration_error);
                strTitle = rs.getApplicationName();
                break;
            }

            case C2DM_TIMEOUT_ERROR: {
                strMsg = context.getString(ResourceIds.string.ws_c2dm_timeout_error);
                strTitle = rs.getApplicationName();
                break;
            }

            case BETA_WELCOME_PROMPT: {
                strMsg = context.getString(ResourceIds.string.ws_beta_welcome_prompt);
                strTitle = rs.getApplicationName();
                break;
            }

            case INVALID_COUNTRY_CODE: {
                strMsg = context.getString(ResourceIds.string.ws_activation_error_invalid_country_code);
                strTitle = appName;
                break;
            }

            case INVALID_COUNTRY_CODE_FORMAT: {
                // Ten fives are appended to the stored country code to make a sample number; a
                // country code of "44" gives "445555555555". PhoneNumberUtils formats that number
                // before it goes into the message template.
                String sampleNumber = rs.getCountryCode() + "5555555555";
                String formattedSampleNumber = PhoneNumberUtils.formatNumber(sampleNumber);
                strMsg = StringUtils.formatTemplate(context
                        .getString(ResourceIds.string.ws_activation_error_invalid_country_code_format),
                        new String[]{formattedSampleNumber});
                strTitle = appName;
                break;
            }

            case EMPTY_DEVICE_NAME: {
                strMsg = context.getString(ResourceIds.string.ws_activation_error_empty_device_friendly_name);
                strTitle = appName;
                break;
            }

            case ANDROID_VERSION_NOT_SUPPORTED: {
                strMsg = StringUtils.formatTemplate(context.getString(ResourceIds.string.ws_android_version_not_supported), new String[]{rs.getApplicationName()});
                strTitle = appName;
                break;
            }

        	case ACTIVATION_ERROR_J_AUTHENTICATION_FAILED: {
        		strTitle = rs.getApplicationName();
        		strMsg = context.getString(ResourceIds.string.ws_activation_authentication_failed);
        		break;
        	}

        	case ACTIVATION_ERROR_K_ACCOUNT_LOCKED_OUT:
        	{
        		strTitle = rs.getApplicationName();
        		strMsg = context.getString(ResourceIds.string.ws_activation_error_account_locked);
        		break;
        	}

        	case ACTIVATION_ERROR_M_PIN_LOCKED_OUT:
        	{
        		strTitle = rs.getApplicationName();
        		strMsg = context.getString(ResourceIds.string.ws_activation_error_pin_locked_out);
        		break;
        	}
			
        	case ACTIVATION_ERROR_L_DUPLICATE_IMEI:
        	{
        		strTitle = rs.getApplicationName();
        		strMsg = StringUtils.formatTemplate(context.getString(ResourceIds.string.ws_tablet_activation_error_4_duplicate_imei), new String[]{appName});
        		break;
        	}
            case ACTIVATION_ERROR_GET_LICENSE_FAILED_AUTHENTICATION: {
                strTitle = rs.getApplicationName();
                strMsg = context.getString(ResourceIds.string.ws_activation_authentication_failed);
                break;
            }
            case ACTIVATION_ERROR_GET_LICENSE_INVALID_ASP: {
                strTitle = rs.getApplicationName();
                // The invalid-ASP message takes the company_name and service_url string resources
                // as its two template arguments.
                strMsg = StringUtils.formatTemplate(context.getString(ResourceIds.string.ws_activation_invalid_asp), new String[]{context.getString(ResourceIds.string.company_name), context.getString(ResourceIds.string.service_url)});
                break;
            }

            case FORGOT_WS_PIN: {
                strTitle = context.getString(ResourceIds.string.ws_activation_forgot_email_header);
                String msg = context.getString(ResourceIds.string.ws_pinmanager_forgot_pin_msg);
                // Buddy numbers fill the forgot-PIN template. Only when getBuddyNumbers returns an
                // empty string does the code fall back to an email address below.
                String buddyNumbers = rs.getBuddyNumbers(true, true);
                if (buddyNumbers.equals("")) {
                    LogFacade.debug(TAG, "buddy numbers are null");
                    // Fallback order for an email-activated device: the activation account email
                    // when the account is a dummy one or an account email exists, else the
                    // activation phone email. A phone-activated device gets the account email if
                    // one exists, else the phone email. With neither activation type, the setup
                    // email address from Sdk5Utils is used.
                    if (RegistrationStorage.getInstance(context).isActivatedByEmail()) {
                        if (StateManager.getInstance(context).isDummyAccount()) {
                            buddyNumbers = 
                                StateManager.getInstance(context).getActivationAccountEmail();
                        }
                        else if (RegistrationStorage.getInstance(context).hasAccountEmail()) {
                           buddyNumbers = 
                               StateManager.getInstance(context).getActivationAccountEmail();
                        }
                        else {
                            buddyNumbers = 
                                StateManager.getInstance(context).getActivationPhoneEmail();
                        }
                    }
                    else if (RegistrationStorage.getInstance(context).isActivatedByPhone()) {
                        if (RegistrationStorage.getInstance(context).hasAccountEmail()) {
                            buddyNumbers = 
                                StateManager.getInstance(context).getActivationAccountEmail();
                        } else {
                            buddyNumbers = 
                                StateManager.getInstance(context).getActivationPhoneEmail();
                        }
                    }
                    else {
                        buddyNumbers = Sdk5Utils.getSetupEmailAddress(context);
                    }
                }
                // Whichever value was chosen is the template's single argument.
                strMsg = StringUtils.formatTemplate(msg, new String[]{buddyNumbers});
                break;
            }
            
            case FORGOT_MFE_PASSWORD: {
                strTitle = context.getString(ResourceIds.string.ws_activation_forgot_email_header);
                strMsg = context.getString(ResourceIds.string.ws_activation_forgot_password_msg);
                break;
            }

            // These last two cases have no braces, but each still ends with break, so control does
            // not fall through.
            case VERIFY_PHONE_ERROR_FLIGHT_MODE:
                strTitle = context.getResources().getString(ResourceIds.string.ws_activation_error_title);
                strMsg = context.getString(ResourceIds.string.ws_activation_error_flight_mode);
                break;
            case ACTIVATION_ERROR_DATA_LOSS:
            	strTitle = context.getResources().getString(ResourceIds.string.ws_activation_warning_title);
            	strMsg = context.getString(ResourceIds.string.ws_activation_data_loss_msg);
            	break;
            // Any id without its own case gets the application name as its title and an empty
            // message.
            default: {
                strTitle = appName;
                break;
            }
        }//switch ends

        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.debug(TAG, "strMsg = "  + strMsg);
        }
        
        
        // The dialog is built for every id that reaches this point, even when it will not be
        // shown. The listener goes on the one positive button, which is labelled with ok_string.
        dialog = new com.zenrivio.app.AlertDialog.Builder(context)
            .setMessage(strMsg)
            .setTitle(strTitle)
            .setPositiveButton(ResourceIds.string.ok_string, 1, listener)
            .create();

        dialog.setOnKeyListener(searchKeyListener);

        // Any exception from show() is logged, and the method then returns null instead of the
        // dialog, so callers must treat null as "not shown".
        try {
            if (showImmediately) {
                dialog.show();
            }
            else {
                // In deferred mode the dialog is returned unshown, and its strings are kept for
                // createDialogWithText to copy into caller views.
                pendingTitle = strTitle;
                pendingMessage = strMsg;
            }
        } catch (Exception e) {
            LogFacade.warn(TAG, "exception raised ", e);
            dialog = null;
        }

        return dialog;

    }

    /**
     * Builds the dialog for id. When showNow is false, it returns the dialog unshown and puts its
     * title and message into the given views. With showNow true it behaves like createDialog and
     * leaves the views untouched.
     */
    public static Dialog createDialogWithText(final Context context,
            Constants.DialogID id,
            DialogInterface.OnClickListener listener,
            boolean showNow,
            TextView title,
            TextView message) {
        // The flag must be set before createDialog reads it and restored right after, so every
        // other createDialog call still shows at once.
        showImmediately = showNow;
        Dialog dialog = createDialog(context, id, listener);
        showImmediately = true;
        // Nothing is copied when title is null, even if message is given. The pending strings read
        // here are the ones createDialog stored in deferred mode.
        if (!showNow && title != null) {
            title.setText(pendingTitle);
            if (message != null) {
                // An empty message hides the view with GONE so it takes no layout space. Otherwise
                // the view is made visible before its text is set, because an earlier call may
                // have hidden it.
                if (pendingMessage != null && pendingMessage.length() != 0) {
                    message.setVisibility(View.VISIBLE);
                    message.setText(pendingMessage);
                }
                else {
                    message.setVisibility(View.GONE);
                }
            }
        }

        return dialog;
    }

    /**
     * Uses the same build, key listener and error handling as createDialog, but with a
     * caller-given title and message, and always shows at once. Returns null if show() throws.
     */
    public static Dialog createSimpleDialog(final Context context,
            String strTitle, String strMsg,
            DialogInterface.OnClickListener listener) {
        com.zenrivio.app.AlertDialog dialog = new com.zenrivio.app.AlertDialog.Builder(context)
            .setMessage(strMsg)
            .setTitle(strTitle)
            .setPositiveButton(ResourceIds.string.ok_string, 1, listener)
            .create();
        dialog.setOnKeyListener(searchKeyListener);
        try {
            dialog.show();
        } catch (Exception e) {
            LogFacade.warn(TAG, "exception raised ", e);
            dialog = null;
        }
        return dialog;
    }

    /**
     * Maps a ToastID to its message text; ids without a case return an empty string. Here the
     * application name comes from StateManager, not from RegistrationStorage as in createDialog.
     */
    public static String getToastMessage(final Context context, final Constants.ToastID toastId) {
        String strMsg = "";

		StateManager sm = StateManager.getInstance(context);
		String appName = sm.getApplicationName();

        switch (toastId) {
        case PHONE_NUM_VERIFIED:
            strMsg = context.getString(ResourceIds.string.ws_activation_msisdn_verification_success);
            break;
        case ACENTER_DEVICE_ADMIN:
			// This message is built with String.format and the short app name, so its resource
			// string is read as a java.util.Formatter pattern. USER_BEING_TRACKED uses
			// StringUtils.formatTemplate instead.
			strMsg = String.format(context.getString(ResourceIds.string.ws_acenter_toast_device_admin), 
					context.getString(ResourceIds.string.app_short_name));
			break;
        case USER_BEING_TRACKED:
        	strMsg = StringUtils.formatTemplate(context.getString(ResourceIds.string.ws_user_being_tracked_toast), new String[]{appName});
        	break;
        }

        return strMsg;
    }

    public static void showToast(final Context context,
        final Constants.ToastID toastId,
        final int duration) {
        // duration is in milliseconds, because showLongToast compares it with time elapsed on
        // System.currentTimeMillis.
        showLongToast(context, getToastMessage(context, toastId), duration);
    }

    /**
     * Shows msg at once with LENGTH_LONG, then keeps calling show() on the same Toast from a
     * BackgroundExecutor task until duration milliseconds have passed. The method itself returns
     * without waiting.
     */
    public static void showLongToast(final Context context,
            final String msg,
            final int duration) {
        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.debug(TAG, "Showing a long toast, msg = "  + msg);
            LogFacade.debug(TAG, "Showing a long toast, duration = "  + duration);
        }
        final Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.show();

        // Re-show the toast until the requested duration has passed
        BackgroundExecutor.execute(new Runnable() {

            public void run() {
                // Worked case: with duration 5000, the loop calls show() at about 0, 1850 and 3700
                // ms. It stops when the check at about 5550 ms fails, so together with the first
                // show the toast is shown four times. A duration of 0 or less skips the loop
                // entirely.
                long startTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - startTime < duration) {
                    toast.show();
                    try {
                        // An interrupt during the sleep is ignored, and the loop keeps going until
                        // the time is up.
                        Thread.sleep(1850);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
    }
}
