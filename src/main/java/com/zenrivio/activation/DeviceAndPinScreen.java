/*
 * Drives the activation screen that collects a PIN, an optional email and, on phones with a usable
 * SIM when configured, a phone number, then starts activation. startActivation either sends
 * activation to the server at once or builds the screen through showDeviceAndPinScreen, which
 * wires up the phone, PIN and email fields and the register button. submitRegistration validates
 * the email, copies the PIN pair into this object and the activity's pinCodeManager, and calls
 * activity.activationController.activate. On success it either sends activation through
 * ActivationManager or runs phone verification through ActivationFlowHelper. One shared instance
 * holds the PIN, confirmation PIN, country code and phone number between calls, and BannerManager
 * shows banners, field errors and dialogs.
 */
package com.zenrivio.activation;

import android.content.Context;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.resources.ResourceIds;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.intel.android.logging.LogFacade;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.widget.CheckBox;
import com.zenrivio.widget.ImageView;
import com.zenrivio.widget.PrefixEditText;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.StringUtils;

/**
 * Kept as a process-wide single instance, so the context and activity captured on first creation
 * stay in use until clearInstance is called.
 */
public class DeviceAndPinScreen {
    private static DeviceAndPinScreen sInstance;
    final ActivationActivity activity;

    Context context;

    Context appContext;

    ConfigManager configManager;

    RegistrationStorage registrationStorage;

    private View screenView = null;

    /**
     * Last PIN read from the PIN field by the editor action, submitRegistration or savePinInputs;
     * updatePinFields writes it back into the field whenever the screen is rebuilt, so typed input
     * survives a rebuild.
     */
    private String pin = null;

    /**
     * Confirmation PIN, kept the same way as pin; activate receives both values from these fields,
     * not straight from the views.
     */
    private String confirmPin = null;

    /**
     * Dialing prefix made of "+" followed by CommonPhoneUtils.getCountryCode for an MCC; it is
     * only derived while empty, so once set it is reused on every later screen build of this
     * instance.
     */
    private String countryCode = null;

    /**
     * Makes displayPhoneNumber hide the default banner only the first time the phone number field
     * is shown on this instance.
     */
    boolean numberFieldInitialized = false;

    /**
     * Number as typed, without the country code; seeded from the stored entered number by
     * initPhoneNumberField, re-read from the field on a successful activation and in
     * verifyPhoneNumber, and passed to activate.
     */
    private String phoneNumber = null;

    /**
     * Only assigned by initPhoneNumberField; submitRegistration treats a null value as "no phone
     * number was requested" and goes straight to server activation.
     */
    private PrefixEditText phoneNumberEdit;

    ActivationManager brandingManager;

    ActivationFlowHelper flowHandler;

    private BannerManager formHelper;

    /**
     * All shared managers are fetched once here from the application context and kept in fields,
     * so every method of this instance works with the same objects.
     */
    private DeviceAndPinScreen(Context context, ActivationActivity activity) {
        this.context = context;
        this.appContext = context.getApplicationContext();
        configManager = ConfigManager.getInstance(appContext);
        registrationStorage = RegistrationStorage.getInstance(appContext);
        this.activity = activity;
        brandingManager = ActivationManager.getInstance(appContext);
        flowHandler = ActivationFlowHelper.getInstance(appContext, activity);
        formHelper = BannerManager.getInstance(appContext, activity);
    }

    /**
     * Returns the shared instance and creates it on the first call; while it exists, the context
     * and activity passed to later calls are ignored, so a new activity is only bound after
     * clearInstance.
     */
    public static synchronized DeviceAndPinScreen getInstance(final Context context,
            final ActivationActivity activity) {
        if (sInstance == null) {
            sInstance = new DeviceAndPinScreen(context, activity);
        }
        return sInstance;
    }

    /**
     * The next getInstance call then builds a fresh instance, with PIN, confirmation PIN, phone
     * number and country code all back to null.
     */
    public static void clearInstance() {
        sInstance = null;
    }

    /**
     * Only asks to hide the soft keyboard when the input method manager reports itself active; any
     * exception from the hide call is swallowed so the error paths that call this keep running.
     */
    private void hideKeyboard(TextView textView) {
        // Hide keypad
        InputMethodManager imm = (InputMethodManager)
                appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            try {
                imm.hideSoftInputFromWindow(textView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception ex) {
                // don't propagate to caller
            }
        }
    }

    /**
     * Builds the screen in a fixed order: the content view first, because every later step finds
     * its views in screenView or the activity, then the label, banners, phone field, PIN fields,
     * email field, tablet country code and the register button. Any exception stops the remaining
     * setup and is only logged at verbose level.
     */
    private void showDeviceAndPinScreen(boolean doTabletFlow) {
        try {

            activity.setScreenState(4);

            // Tablet and phone use different layouts; the same view IDs are then looked up without
            // branching, except for the phone number views, which are only touched on phones.
            if (registrationStorage.isTablet()) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                screenView = inflater
                        .inflate(ResourceIds.layout.activation_device_details_and_pin_tablet, null);
            } else {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                screenView = inflater
                        .inflate(ResourceIds.layout.activation_device_details_and_pin, null);
            }
            activity.setContentView(screenView);

            final TextView screenLabel = (TextView) screenView
                    .findViewById(ResourceIds.id.ActivationPINScreenLabel);

            // Update the label - create WebSafe account with installed app name. 
            String Label = appContext.getResources().getString(
                    ResourceIds.string.ws_activation_ws_account_pin_create); 
            String app_name = appContext.getResources().getString(ResourceIds.string.app_name);
            // The account label template gets the installed app name as its only argument.
            screenLabel.setText(StringUtils.formatTemplate(Label, new String[]{app_name}));

            // Title
            activity.setTitle(registrationStorage.getProductName());

            // The default banner is hidden and the account banner shown; submitRegistration and a
            // badly formatted PIN hide the account banner again on phones.
            formHelper.hideBanner();
            formHelper.showAccountBanner();            

            LogFacade.debug("DeviceAndPinState", "Before displayPhoneNumber.");
            // Phone Number Field
            if (!registrationStorage.isTablet()) {
                // Tablets skip this; displayPhoneNumber would also hide the phone views for a
                // tablet.
                displayPhoneNumber();
            }

            // PIN fields are always set up with both flags false from here, so the confirmation
            // field is shown whenever PIN entry is enabled.
            LogFacade.debug("DeviceAndPinState", "Before displayOrHidePINFields.");

            // Display PIN Fields
            updatePinFields(false, false);

            LogFacade.debug("DeviceAndPinState", "Before displayOrHideEmail.");

            // Display or Hide Email
            displayOrHideEmail();

            LogFacade.debug("DeviceAndPinState", "After displayOrHideEmail.");

            // Tablets never reach initPhoneNumberField, so the country code is derived here from
            // the stored MCC instead, and only when none has been set yet.
            if (registrationStorage.isTablet()) {
                String mcc = registrationStorage.getMcc();
                if (LogFacade.isLoggable("DeviceAndPinState", Log.DEBUG)) {
                    LogFacade.debug("DeviceAndPinState", "Tablet - MCC = " + mcc);
                }
                if (TextUtils.isEmpty(countryCode)) {
                    if (LogFacade.isLoggable("DeviceAndPinState", Log.DEBUG)) {
                        LogFacade.debug("DeviceAndPinState", "MCC = " + mcc);
                    }
                    countryCode = "+" + CommonPhoneUtils.getCountryCode(mcc);
                }
                if (LogFacade.isLoggable("DeviceAndPinState", Log.DEBUG)) {
                    LogFacade.debug("DeviceAndPinState", "Setting number as " + countryCode);
                }
            }

            LogFacade.debug("DeviceAndPinState", "After setting number.");
            
            // Handle Register Button Click
            final LinearLayout linearLayout = (LinearLayout) screenView
                    .findViewById(ResourceIds.id.buttonsLayout);
            // The register button sits inside buttonsLayout and is looked up there; its click only
            // calls submitRegistration.
            final Button changeNumberButton = (Button) linearLayout
                    .findViewById(ResourceIds.id.ButtonRegister);

            changeNumberButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    submitRegistration();
                }
            });
            // Done Button Click - End
        } catch (Exception ex) {
            LogFacade.verbose("DeviceAndPinState", "", ex);
        }
    }

    /**
     * Shows and wires the PIN and confirmation fields when PIN creation is configured and PIN
     * entry is enabled; otherwise hides every PIN-related view and both labels. With
     * emailNSecretYesClicked true only the single PIN field remains, so that field's Done action
     * submits directly.
     */
    private void updatePinFields(boolean doTabletFlow, boolean emailNSecretYesClicked) {
        final TextView screenLabel = (TextView) screenView
                .findViewById(ResourceIds.id.ActivationPINScreenLabel);
        final TextView screenSubLabel = (TextView) screenView
                .findViewById(ResourceIds.id.ActivationPINScreenSubLabel);
        final EditText pinEdit = (EditText) screenView
                .findViewById(ResourceIds.id.EnterPINEditText);
        final EditText confirmPinEdit = (EditText) screenView
                .findViewById(ResourceIds.id.ConfirmPINEditText);
        final ImageView pinImage = (ImageView) screenView
                .findViewById(ResourceIds.id.EnterPINImage);
        final ImageView confirmPinImage = (ImageView) screenView
                .findViewById(ResourceIds.id.ConfirmPINImage);
        final View pinView = screenView.findViewById(ResourceIds.id.EnterPINView);
        final View confirmPinView = screenView.findViewById(ResourceIds.id.ConfirmPINView);

        // PIN entry is offered if either the ask-PIN config or the activation PIN feature allows
        // it, and only when isCreatePin also holds.
        Boolean showPin = configManager
                .getBooleanConfig(ConfigManager.Configuration.CREATE_ASK_PIN)
                || StateManager.getInstance(appContext).isActivationPinFeaturesEnabled();
        if (configManager.isCreatePin() && showPin) {
            if (screenSubLabel != null) {
                String simSerialNumber = CommonPhoneUtils.getSimSerialNumber(appContext);
                // The "with SIM" sub-label needs a phone with telephony and a SIM serial of at
                // least three characters, the same threshold displayPhoneNumber uses; a
                // 2-character serial gets the no-SIM text.
                if ( !registrationStorage.isTablet() && 
                        registrationStorage.hasTelephony() &&
                        !TextUtils.isEmpty(simSerialNumber) && simSerialNumber.length() > 2 ) {
                    // update label to show simcard number
                    String labelSimCard = activity.getString(ResourceIds.string.ws_activation_ws_account_pin_sub_with_sim);
                    screenSubLabel.setText(StringUtils.formatTemplate(labelSimCard,
                            new String[]{registrationStorage.getProductName()}));
                }
                else {
                    // update label without simcard number
                    String labelNoSimCard = activity.getString(ResourceIds.string.ws_activation_ws_account_pin_sub_no_sim);
                    screenSubLabel.setText(StringUtils.formatTemplate(labelNoSimCard,
                            new String[]{registrationStorage.getProductName()}));
                }
            }
            if (registrationStorage.isTablet()) {
                screenSubLabel.setVisibility(View.GONE);
            }
            // Refills both fields from the stored values, so what the user typed before a rebuild
            // reappears.
            pinEdit.setText(getPin());
            confirmPinEdit.setText(getConfirmPin());

            // Clears the message banner and calls showError on both PIN fields without an error
            // label, before any listener is attached.
            formHelper.hideMessageBanner();                
            formHelper.showError(pinEdit, null);
            formHelper.showError(confirmPinEdit, null);

            final TextView subLabelError = (TextView) screenView
                    .findViewById(ResourceIds.id.ActivationSubLabelError);

            // Shared by both PIN fields: tapping one wipes its contents so entry starts from
            // empty, drops the message banner and calls showError with the sub-label error view.
            View.OnClickListener numberFieldClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText theField = (EditText) v; 
                    theField.setText("");
                    formHelper.hideMessageBanner();                                            
                    formHelper.showError(theField, subLabelError);
                }
            };

            /*
             * Click listeners for PIN fields. Don't display any label on click, just clear field
             */
            pinEdit.setOnClickListener(numberFieldClickListener);
            confirmPinEdit.setOnClickListener(numberFieldClickListener);

            // Reacts to any key-down event or the IME Done action; since it always returns true,
            // every other editor event is consumed as well.
            pinEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    if (LogFacade.isLoggable("DeviceAndPinState", Log.DEBUG)) {
                        LogFacade.debug("DeviceAndPinState", "On Key down " + event
                                + " actionId = " + actionId);
                    }
                    if ((event != null && event.getAction() == KeyEvent.ACTION_DOWN)
                            || actionId == EditorInfo.IME_ACTION_DONE) {
                        // The PIN is stored before its format is checked, so a rejected PIN still
                        // replaces the previous value.
                        setPin((pinEdit.getText().toString()));
                        // A bad format hides the account banner on phones, shows the PIN format
                        // dialog, remembers the PIN field as the error view and hides the
                        // keyboard. A good format clears the error and either submits at once when
                        // the confirmation field is GONE or moves focus to it.
                        if ((PINUtils.PIN_CHECK.FORMAT_OK != PINUtils.checkPinFormat(getPin()))) {
                            if (!registrationStorage.isTablet()) {
                                formHelper.hideAccountBanner();                                
                            }
                            formHelper.showDialog(activity, Constants.DialogID.PIN_FORMAT_ERROR, false, false);
                            formHelper.rememberErrorViews(pinEdit, subLabelError);
                            hideKeyboard(pinEdit);

                        } else {
                            formHelper.hideMessageBanner(); 
                            formHelper.showError(pinEdit, subLabelError);
                            if (confirmPinEdit.getVisibility() == View.GONE) {
                                submitRegistration();
                            } else {
                                confirmPinEdit.requestFocus();
                            }
                        }
                    }
                    return true;
                }

            });

            // Done or key-down on the confirmation field submits; submitRegistration reads both
            // fields itself, so nothing is stored here.
            confirmPinEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    if (LogFacade.isLoggable("DeviceAndPinState", Log.DEBUG)) {
                        LogFacade.debug("DeviceAndPinState", "On Key down " + event
                                + " actionId = " + actionId);
                    }
                    if ((event != null && event.getAction() == KeyEvent.ACTION_DOWN)
                            || actionId == EditorInfo.IME_ACTION_DONE) {
                        submitRegistration();
                    }
                    return true;
                }

            });

            /*
             * Since we check from the config that PIN is set then we will always display
             * PIN text fields
             */
            if (emailNSecretYesClicked) {
                // Single-PIN mode: both labels, the confirmation field and its image are hidden,
                // which makes Done on the PIN field submit directly.
                screenLabel.setVisibility(View.GONE);
                screenSubLabel.setVisibility(View.GONE);
                confirmPinEdit.setVisibility(View.GONE);
                confirmPinImage.setVisibility(View.GONE);
            } else {
                // Two-PIN mode makes the sub-label, confirmation field, its image and both field
                // containers visible.
                screenSubLabel.setVisibility(View.VISIBLE);
                confirmPinEdit.setVisibility(View.VISIBLE);
                confirmPinImage.setVisibility(View.VISIBLE);
                pinView.setVisibility(View.VISIBLE);
                confirmPinView.setVisibility(View.VISIBLE);
            }
            // Focus goes to the PIN field here, but displayOrHideEmail, called after this method,
            // moves it to the email field when that field is shown.
            pinEdit.requestFocus();

        } else {
            // PIN entry disabled: both labels and every PIN view are hidden, leaving the phone,
            // email and button parts of the screen.
            screenLabel.setVisibility(View.GONE);
            screenSubLabel.setVisibility(View.GONE);
            pinEdit.setVisibility(View.GONE);
            confirmPinEdit.setVisibility(View.GONE);
            pinImage.setVisibility(View.GONE);
            confirmPinImage.setVisibility(View.GONE);
            pinView.setVisibility(View.GONE);
            confirmPinView.setVisibility(View.GONE);
        }
    }

    // submit activation request
	private void submitRegistration() {
		// Validates the email, stores the typed PIN pair, checks the network and calls activate.
		// An error result shows its dialog and marks a field, while success goes on to phone
		// verification or straight to server activation and then records the activation time.
		// showPinCreationPopup is only set on the success paths.
		boolean showPinCreationPopup = false;

		// Phones drop the account banner first, as the PIN editor action does on a bad format.
		if (!registrationStorage.isTablet()) {
			formHelper.hideAccountBanner();
		}
		// get views for mfe account fields
		final EditText inputEmail = (EditText) screenView
				.findViewById(ResourceIds.id.EnterEmailEditText);
		final EditText pinEdit = (EditText) screenView
				.findViewById(ResourceIds.id.EnterPINEditText);
		final EditText confirmPinEdit = (EditText) screenView
				.findViewById(ResourceIds.id.ConfirmPINEditText);
		final TextView subLabelError = (TextView) screenView
				.findViewById(ResourceIds.id.ActivationSubLabelError);
		
		// Every field is reset through showError with the shared error label before validation, so
		// only a failing field is marked again below through rememberErrorViews.
		formHelper.showError(inputEmail, subLabelError);
		formHelper.showError(pinEdit, subLabelError);
		formHelper.showError(confirmPinEdit, subLabelError);
		// get account info from mfe account fields
		String mfeEmail = "";
		// The layout may lack an email field; the email then stays empty, validation passes, and
		// the stored email is used instead.
		if (inputEmail != null) {
			mfeEmail = inputEmail.getText().toString();
		}
		if (LogFacade.isLoggable("DeviceAndPinState", android.util.Log.DEBUG)) {
			LogFacade.debug("DeviceAndPinState", "****mfeEmail  " + mfeEmail);
		}
		// The PIN pair goes both into this object and into the activity's pinCodeManager; the
		// copies held here are the ones passed to activate.
		setPin((pinEdit.getText().toString()));
		setConfirmPin((confirmPinEdit.getText().toString()));
		// set validate info in Pincode manager
		activity.pinCodeManager.setPin(pinEdit.getText().toString());
		activity.pinCodeManager.setConfirmPin(confirmPinEdit.getText().toString());

		// a visible email field must hold a valid email when an email is required
		if (inputEmail != null
				&& inputEmail.getVisibility() != View.GONE
				&& (TextUtils.isEmpty(mfeEmail) || !StringUtils
						.isValidEmail(mfeEmail))
				&& registrationStorage.isEmailRequired()) {
			// Fails only when the field is shown, holds an empty or invalid address, and storage
			// says email is required. For example, "abc" in a visible field shows the dialog and
			// stops when email is required, but when it is not required "abc" is stored as typed.
			formHelper.showDialog(activity, Constants.DialogID.INVALID_EMAIL,
					false, false);
			subLabelError.setText(activity
					.getString(ResourceIds.string.ws_enter_email_not_valid));
			formHelper.rememberErrorViews(inputEmail, subLabelError);
		} else {
            // store email in registration storage
       	
			// a) If no email was entered, use the email from registration storage
			// b) Else, update registration storage with the email entered
			if (TextUtils.isEmpty(mfeEmail)) {
				// When the field is hidden or left empty, mfeEmail falls back to the stored email;
				// a typed address overwrites the stored one.
				mfeEmail = registrationStorage.getEmail();
			} else {
				registrationStorage.setEmail(mfeEmail);
			}

			// Without a network nothing is sent and no activation time is recorded, while the
			// typed PIN pair and email stay stored for the next attempt.
			if (!CommonPhoneUtils.isNetworkAvailable(flowHandler.activity)) {
            	formHelper.showDialog(activity, Constants.DialogID.ERROR_NO_INTERNET, false);
            	return;
            }
            
            // send activation
			Constants.DialogID activationErrorDlgID = activity.activationController.activate(
					phoneNumber, mfeEmail, getPin(), getConfirmPin());
			// Any dialog ID other than ACTIVATION_SUCCESS is treated as an error and its dialog is
			// shown as returned.
			if (activationErrorDlgID != Constants.DialogID.ACTIVATION_SUCCESS) {
				
				formHelper.showDialog(activity, activationErrorDlgID, false, false);
				
				switch (activationErrorDlgID) {
				    // For the two PIN errors the keyboard is hidden, the offending field becomes
				    // the error view, the shared label gets a message and the stored activation
				    // error is cleared; every other error only runs savePinInputs.
				    case PIN_FORMAT_ERROR: 
				        hideKeyboard(pinEdit);
				        formHelper.rememberErrorViews(pinEdit, subLabelError);
				        subLabelError.setText(activity
				                .getString(ResourceIds.string.ws_pin_format_error_msg));
				        registrationStorage.setActivationError("");
				        break;

				    case PIN_CHANGE_MISMATCH:
				        hideKeyboard(confirmPinEdit);
				        formHelper.rememberErrorViews(confirmPinEdit, subLabelError);
				        subLabelError.setText(activity
				                .getString(ResourceIds.string.ws_change_pin_new_pins_match_error));
				        
				        // If the PIN itself is not 6 characters long, the PIN field is also
				        // remembered as an error view; for example, a 4-digit PIN with a
				        // mismatching confirmation marks both fields.
				        if(getPin().length() != 6) {
				            hideKeyboard(pinEdit);
				           formHelper.rememberErrorViews(pinEdit, subLabelError);
				        }
				        registrationStorage.setActivationError("");
				        break;
				    default:
				        // savePinInputs re-reads both fields and, when the device is not yet
				        // activated, sets ActivationManager to state 2.
				        savePinInputs();
				}
			    
			} else {
				// show PIN creation confirmation popup?
				final boolean showPinCreationPopupOnActivation = ConfigManager.getInstance(appContext)
						.getBooleanConfig(ConfigManager.Configuration.SHOW_PIN_CREATION_CONFIRMATION_POPUP);				
				// check if there was a phone number requested
				if (null != phoneNumberEdit) {
					// do phone verification
					phoneNumber = phoneNumberEdit.getText().toString();
					// phoneNumberEdit is non-null only if initPhoneNumberField ran; the typed
					// number is then compared with the number the platform reports for the device.
					String apiPhoneNumber = CommonPhoneUtils
							.getDevicePhoneNumber(appContext);
					boolean isConsentGiven = true;
					final CheckBox cbReceiveConsent = (CheckBox) activity
							.findViewById(ResourceIds.id.check_box_enter_phone_number);
					if (ConfigManager.getInstance(appContext).getBooleanConfig(
							ConfigManager.Configuration.REQUIRE_SMS_CONSENT)) {
						// With SMS consent required the checkbox decides; without that config,
						// consent is assumed.
						isConsentGiven = cbReceiveConsent.isChecked();
					}
					
					if (LogFacade.isLoggable("DeviceAndPinState",
							Log.DEBUG)) {
						LogFacade.debug("DeviceAndPinState",
								"User entered number: " + countryCode
										+ phoneNumber);
						LogFacade.debug("DeviceAndPinState",
								"Android API number: " + apiPhoneNumber);
						LogFacade.debug("DeviceAndPinState",
								"Do phone verification : "
										+ configManager
										.isDoPhoneVerification());
						LogFacade
							.debug(
									"DeviceAndPinState",
									"Do phone #s match : "
											+ (countryCode + phoneNumber)
													.equalsIgnoreCase(apiPhoneNumber));
					}
					
					// Verification is skipped when consent is missing, no number was typed,
					// verification is off, or the country code plus typed number equals the
					// platform number ignoring case on an unchanged SIM. For example, prefix "+12"
					// and typed "345678" against a platform "+12345678" on the same SIM skips it.
					if (!isConsentGiven
							|| TextUtils.isEmpty(phoneNumber)
							|| !configManager
									.isDoPhoneVerification()
							|| ((countryCode + phoneNumber)
									.equalsIgnoreCase(apiPhoneNumber) && !CommonPhoneUtils
									.isSimChanged(appContext))) {
						
						LogFacade.debug("DeviceAndPinState", "Skip phone verification.");
					         
						// skip phone verification
						if (!TextUtils.isEmpty(phoneNumber)
								&& (countryCode + phoneNumber)
										.equalsIgnoreCase(apiPhoneNumber)) {
							// phone number match
							String formatedPhoneNumber = countryCode
									+ phoneNumber;
							// Only a matching number is saved, as both the phone number and the
							// verified number; skips for other reasons store no number.
							registrationStorage
									.setPhoneNumber(formatedPhoneNumber);
							registrationStorage
									.setVerifiedPhoneNumber(formatedPhoneNumber);
						}
						// The current SIM serial and MCC are saved on every skip path, whether or
						// not a number matched.
						registrationStorage
								.setSimSerialNumber(CommonPhoneUtils
										.getSimSerialNumber(appContext));
						registrationStorage
								.setSimMcc(CommonPhoneUtils
										.getMcc(appContext));
						LogFacade.debug("DeviceAndPinState",
						 "showPinCreationPopup=" + showPinCreationPopupOnActivation);
						 // The confirmation popup is requested only when the config enables it and
						 // the PIN field is visible, so no popup is asked for when PIN entry was
						 // hidden.
						 showPinCreationPopup = showPinCreationPopupOnActivation
								 && (pinEdit.getVisibility() == View.VISIBLE);
						 brandingManager
									.sendActivationToServer(showPinCreationPopup);
					} else {
						// perform phone verification
						LogFacade.debug("DeviceAndPinState", "Verify phone #.");
						// This branch does not call sendActivationToServer; verifyPhoneNumber
						// passes the number to flowHandler.activateWithNumber instead.
						verifyPhoneNumber();
					}
					
					// The opt-in event is reported whenever the consent box is checked, whether or
					// not verification ran.
					if (cbReceiveConsent.isChecked()) {
						reportPhoneVerificationOptIn();
					}
					
				} else {
					// phone number entry was not requested
					showPinCreationPopup = showPinCreationPopupOnActivation
					&& pinEdit.getVisibility() == View.VISIBLE;
					// Without a phone field the popup rule is the same and activation is sent
					// right away.
					brandingManager
					.sendActivationToServer(showPinCreationPopup);
				}
				// Stamped on both success paths, after server activation or phone verification has
				// been started.
				registrationStorage.setActivationTime(
						System.currentTimeMillis());
			}
		}
	}

    /**
     * Builds an "event" report with fixed lifecycle opt-in fields, sending each flag as the string
     * "true"; nothing is built or sent when the sink reports itself unavailable.
     */
    private void reportPhoneVerificationOptIn() {
        ReportSink sink = new ReportManagerDelegate(appContext);
        if (sink.isAvailable()) {
            Report event = ReportBuilder.createReport("event");
            // Regular stuff
            event.putField("event", "lifecycle_opt_in_phone_number_verification");
            event.putField("feature", "General");
            event.putField("category", "Lifecycle");
            event.putField("action", "Opt In Phone Number Verification");
            event.putField("interactive", String.valueOf(true));
            event.putField("userInitiated", String.valueOf(true));
            event.putField("desired", String.valueOf(true));
            sink.report(event);
        }
    }

    /*
     * Fills the phone number field with the stored number and the country code prefix.
     */
    private void initPhoneNumberField() {
        // Also stores the field in phoneNumberEdit, which submitRegistration and verifyPhoneNumber
        // read later.
        phoneNumberEdit =
            (PrefixEditText) activity.findViewById(ResourceIds.id.ActivationEditTextNumber1);
        // A stored MCC takes precedence over the live one; when the stored value is the empty
        // string, the live MCC is saved and used, so it persists for later screens.
        String mcc = CommonPhoneUtils.getMcc(appContext);
        String mMCC = registrationStorage.getMcc();
        if (mMCC.equals("")) {
            registrationStorage.setMcc(mcc);
        } else {
            mcc = mMCC;
        }
        /* derive the country code from MCC --START-- */
        if (TextUtils.isEmpty(countryCode)) {
            if (LogFacade.isLoggable("DeviceAndPinState", Log.DEBUG)) {
                LogFacade.debug("DeviceAndPinState", "MCC = " + mcc);
            }
            // Only derived while countryCode is still empty, so a code set earlier, such as on the
            // tablet path, is kept.
            countryCode = "+" + CommonPhoneUtils.getCountryCode(mcc);
        }
        if (LogFacade.isLoggable("DeviceAndPinState", Log.DEBUG)) {
            LogFacade.debug("DeviceAndPinState", "Setting number as " + countryCode);
        }
        /* derive the country code from MCC --END-- */

        phoneNumber = registrationStorage.getEnteredPhoneNumber();
        // Restores the previously entered number, such as the one saved by verifyPhoneNumber, and
        // puts the cursor at its end; for a 6-character number both selection calls place it at
        // index 6.
        phoneNumberEdit.setText(phoneNumber);
        if (!TextUtils.isEmpty(phoneNumber)) {
            int end = phoneNumber.length();
            phoneNumberEdit.setSelection(end);
            Selection.setSelection(phoneNumberEdit.getText(), end);
        }
        if (LogFacade.isLoggable("DeviceAndPinState", Log.DEBUG)) {
            LogFacade.debug("DeviceAndPinState", "mCountryCode = " + countryCode);
        }
        if (null != phoneNumberEdit) {
            // The country code is shown as the field prefix, so the user types only the rest, and
            // submitRegistration joins countryCode and phoneNumber again when comparing.
            phoneNumberEdit.setPrefixText(countryCode);
        }
    }

    /**
     * Configures the phone number field for use on the activation and PIN screen. Handles 
     * displaying of the field and the disabling/enabling of the field if configured to 
     * require an opt-in checkbox.
     */
    private void displayPhoneNumber() {
        // Views are looked up in the activity rather than screenView; this works because
        // showDeviceAndPinScreen has already made screenView the activity's content.
        final EditText phoneNumberEdit =
            (PrefixEditText) activity.findViewById(ResourceIds.id.ActivationEditTextNumber1);
        final ImageView phoneNumberImage =
            (ImageView) activity.findViewById(ResourceIds.id.ActivationNumberImage);
        final View phoneNumberView = activity.findViewById(ResourceIds.id.edit_phone_number);
        final View phoneNumberConsentView = activity.findViewById(ResourceIds.id.phone_number_consent);
        final CheckBox cbReceiveConsent = (CheckBox) activity
                .findViewById(ResourceIds.id.check_box_enter_phone_number);
                
        // handle the sim state not ready
        String simSerialNumber = CommonPhoneUtils.getSimSerialNumber(appContext);
        // Same SIM test as the PIN sub-label: a tablet, no telephony, or a serial that is empty or
        // shorter than three characters clears the field, unchecks consent and hides the phone and
        // consent views.
        if (   registrationStorage.isTablet() || 
               !registrationStorage.hasTelephony() || 
                TextUtils.isEmpty(simSerialNumber) ||
                (simSerialNumber.length() < 3)
            ) {
         // don't request number for tablets or without a usable SIM
            phoneNumberEdit.setText("");
            cbReceiveConsent.setChecked(false);
            phoneNumberView.setVisibility(View.GONE);
            phoneNumberConsentView.setVisibility(View.GONE);
            
            return;
        }
        
        if (!numberFieldInitialized) {
            // hide the default banner
            formHelper.hideBanner();            
            numberFieldInitialized = true;
        }

        if (LogFacade.isLoggable("DeviceAndPinState", Log.DEBUG)) {
            LogFacade.debug("DeviceAndPinState", "Phone # "
                    + CommonPhoneUtils.getDevicePhoneNumber(appContext)
                    + " is available from Android API.");
        }
        // With SHOW_PHONE_NUMBER_EDIT off, the field is emptied and hidden without calling
        // initPhoneNumberField.
        if (!ConfigManager.getInstance(appContext).getBooleanConfig(
                ConfigManager.Configuration.SHOW_PHONE_NUMBER_EDIT)) {
            phoneNumberEdit.setText("");
            cbReceiveConsent.setChecked(false);
            phoneNumberConsentView.setVisibility(View.GONE);
            phoneNumberView.setVisibility(View.GONE);
        } else {
            initPhoneNumberField();
            phoneNumberView.setVisibility(View.VISIBLE);
            // Consent mode starts unchecked, with the number field empty and both field and image
            // disabled; the listener enables them and focuses the field on check, and empties,
            // disables and clears the error on uncheck.
            if (ConfigManager.getInstance(appContext).getBooleanConfig(
                    ConfigManager.Configuration.REQUIRE_SMS_CONSENT)) {
                final EditText numberEdit = phoneNumberEdit;
                final ImageView numberImage = phoneNumberImage;
                phoneNumberConsentView.setVisibility(View.VISIBLE);
                cbReceiveConsent.setChecked(false);
                numberEdit.setText("");
                numberEdit.setEnabled(false);
                numberImage.setEnabled(false);

                cbReceiveConsent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            numberEdit.setEnabled(true);
                            numberImage.setEnabled(true);
                            numberEdit.requestFocus();
                        } else {
                            numberEdit.setText("");
                            numberEdit.setEnabled(false);
                            numberImage.setEnabled(false);
                            formHelper.showError(numberEdit, null);
                        }
                    }
                });
            } else {
                // Without required consent the field stays enabled, is emptied and takes focus,
                // and the consent view is hidden.
                phoneNumberEdit.setText("");
                cbReceiveConsent.setChecked(false);
                phoneNumberConsentView.setVisibility(View.GONE);
                phoneNumberEdit.requestFocus();
            }
        }
    }

    /**
     * Verifies the number entered in the text input field. If there is no network connection
     * and the sim state is offline, missing or unknown, show a dialog indicating the device
     * can't verify the phone number, otherwise perform the verification.
     */
    private void verifyPhoneNumber() {
        // Marks storage as verifying before anything else, so the flag is set even if a later step
        // throws.
        registrationStorage.setVerifyingPhone(true);

        formHelper.hideMessageBanner();
        try {
            Constants.DialogID phoneVerificationError = Constants.DialogID.VERIFY_PHONE_ERROR_FLIGHT_MODE;
            phoneNumber = phoneNumberEdit.getText().toString();
            // The typed number is saved as the entered number so initPhoneNumberField can restore
            // it on the next build of the screen.
            registrationStorage.setEnteredPhoneNumber(phoneNumber);

            CommonPhoneUtils.SimState simState = CommonPhoneUtils.getSimState(appContext, false,
                    false);
            if (LogFacade.isLoggable("DeviceAndPinState", Log.DEBUG)) {
                LogFacade.debug("DeviceAndPinState", "SimState = " + simState);
            }
            // No network together with a SIM that is offline, missing or unknown gives the
            // invalid-SIM dialog without contacting the server; any other combination, including
            // no network with a ready SIM, goes to activateWithNumber with the stored MCC and the
            // country code.
            if (!CommonPhoneUtils.isNetworkAvailable(appContext)
                    && (CommonPhoneUtils.SimState.OFFLINE == simState
                    || CommonPhoneUtils.SimState.NO_SIM == simState
                    || CommonPhoneUtils.SimState.UNKNOWN == simState)) {
                phoneVerificationError = Constants.DialogID.ERROR_INVALID_SIM_STATE;
                
            } else {
                // perform server verification
                registrationStorage.setVerificationCode("");
                formHelper.showError(phoneNumberEdit, null);
                // The stored verification code is emptied first; a non-success result marks the
                // phone field as the error view, while success clears the stored activation error.
                phoneVerificationError = flowHandler.activateWithNumber(
                        phoneNumber, registrationStorage.getMcc(), countryCode);
                if (phoneVerificationError != Constants.DialogID.ACTIVATION_SUCCESS) {
                    formHelper.rememberErrorViews(phoneNumberEdit, null);
                } else {
                    registrationStorage.setActivationError("");
                }
            }
            // Every failure, from either branch, clears the stored activation error and shows its
            // dialog.
            if (phoneVerificationError != Constants.DialogID.ACTIVATION_SUCCESS) {
                registrationStorage.setActivationError("");
                formHelper.showDialog(activity, phoneVerificationError, false, false);
            }
        } catch (Exception ex) {
            // Exceptions are logged and swallowed, leaving the verifying flag set.
            LogFacade.warn("DeviceAndPinState", "exception ", ex);
        }
    }

    /**
     * Configures the email field on the enter device details and PIN screen. If the user has
     * not yet entered a login email, then allow them to enter one. If the user has already
     * entered a login email, then do not allow the user to enter a new email address and
     * hide the field.
     */
    private void displayOrHideEmail() {
        // The field is shown, enabled, emptied and focused only when no login email is stored;
        // otherwise it is hidden and disabled, which makes submitRegistration skip email
        // validation.
        final EditText emailEditText = (EditText) screenView
                .findViewById(ResourceIds.id.EnterEmailEditText);
        final ImageView emailImageView = (ImageView) screenView
                .findViewById(ResourceIds.id.EnterEmailImage);
        final View emailEditTextView = (View)screenView.findViewById(ResourceIds.id.EnterEmailView);

        // email
        if (TextUtils.isEmpty(registrationStorage.getLoginEmail())) {
            emailEditText.setVisibility(View.VISIBLE);
            emailImageView.setVisibility(View.VISIBLE);
            emailEditTextView.setVisibility(View.VISIBLE);
            emailEditText.setEnabled(true);
            emailEditText.setText("");
            emailEditText.requestFocus();
        } else {
            emailEditText.setVisibility(View.GONE);
            emailEditText.setEnabled(false);
            emailImageView.setVisibility(View.GONE);
            emailEditTextView.setVisibility(View.GONE);
        }
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    /**
     * Entry point to start activation for the device and PIN screen. If no PIN is to be
     * asked for and the device is a tablet or a phone number is already known, activation
     * with the server begins right away. Otherwise the device and PIN screen is shown and
     * activation occurs once the user taps the done button.
     */
    public void startActivation(boolean doTabletFlow, boolean emailNSecretYesClicked) {
        // Sends at once only when no PIN was requested, the ask-PIN config is off, and the device
        // is a tablet or already has a stored phone number; a phone with no stored number always
        // gets the screen.
        if (!registrationStorage.isPinRequested()) {
            if (!configManager.getBooleanConfig(ConfigManager.Configuration.CREATE_ASK_PIN)
                    && (registrationStorage.isTablet() || !TextUtils.isEmpty(registrationStorage
                            .getPhoneNumber()))) {
                LogFacade.debug("DeviceAndPinState", "Sending activation to server ...");
                // Passes false for the popup flag, since no PIN field is shown on this path.
                brandingManager.sendActivationToServer(false);
                return;
            }
        }
        
        showDeviceAndPinScreen(doTabletFlow);
    }

    /**
     * Re-reads both PIN fields when the screen exists, then sets ActivationManager state 2 unless
     * the device is already activated, even when no screen was built.
     */
    void savePinInputs() {
        if(screenView != null ) {
            final EditText pinEdit = (EditText) screenView
                    .findViewById(ResourceIds.id.EnterPINEditText);
            final EditText confirmPinEdit = (EditText) screenView
            .findViewById(ResourceIds.id.ConfirmPINEditText);
            if (pinEdit != null) {
                setPin(pinEdit.getText().toString());
            }
            if (confirmPinEdit != null) {
                setConfirmPin(confirmPinEdit.getText().toString());
            }
        }
        if (!registrationStorage.isActivated()) {
            brandingManager.setState(2);
        }
    }

    public void setConfirmPin(String confirmPin) {
        this.confirmPin = confirmPin;
    }

    public String getPin() {
        return pin;
    }

    public String getConfirmPin() {
        return confirmPin;
    }

}
