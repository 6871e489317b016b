/*
 * Runs the device activation flow as a single shared instance that keeps a numeric state, stores
 * each state change in RegistrationStorage and passes it to the attached activity. A typical run
 * starts in activateNumber, which either sends a verification SMS or treats an already stored
 * number as verified. onNumberVerified then records the number and hands off to the branding web
 * page, starts dynamic branding, or calls sendActivationToServer, which fills the shared
 * user-update command and sends it through a CommandService. Server callbacks, branding callbacks
 * and TimeoutThread expirations each stop or replace the single timeoutTimer and move the state
 * on. The activity attached when a timer is created is cast and passed as that timer's handler.
 */
package com.zenrivio.activation;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;
import com.alvavo.app.settings.AppSettings;
import com.alvavo.csp.CSPUtility;
import com.zenrivio.capability.CapabilityProxy;
import com.zenrivio.capability.telephony.SimCapability;
import com.zenrivio.command.CheckPhoneStateTask;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCallback;
import com.zenrivio.command.CommandListener;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.CommandService;
import com.zenrivio.dynamicbranding.BrandingListener;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerDelegate;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.messaging.MessagingDelegate;
import com.zenrivio.messaging.MessagingService;
import com.zenrivio.mss.registration.commands.Commands;
import com.zenrivio.mss.registration.commands.ResetPINCommand;
import com.zenrivio.network.NetworkError;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.OemBranding;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.activities.ActivationBaseActivity;
import com.ixsarix.core.TimeoutThread;
import com.ixsarix.core.UuTimeoutHandler;
import com.ixsarix.managers.BrandManager;
import com.ixsarix.sms.SmsSender;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DeviceIdUtils;
import com.ixsarix.utils.StringUtils;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Listens for command results, branding results and timer expirations; the ids 0 to 4 given to
 * each TimeoutThread choose the branch that onTimeout takes.
 */
public class ActivationManager implements CommandListener, BrandingListener,
        TimeoutThread.TimeoutListener {
    /**
     * Shared instance; reset() drops it so the next getInstance builds a new one.
     */
    private static ActivationManager instance;

    ConfigManager configManager;
    Context context;
    TimeoutThread timeoutTimer;
    RegistrationStorage regStorage;
    /**
     * Current activation state code; 1 is the value resolveState reads as "not yet loaded from
     * storage", and resetState puts it back.
     */
    int state = 1;
    CommandService commandService;
    /**
     * Created once in the constructor and set to null by unregisterBranding.
     */
    ResetPINCommand resetPinCommand = null;
    /**
     * One user-update command object for the life of this instance; fields added through
     * sendUuCommand go onto the same object that sendActivationToServer later sends.
     */
    Command uuCommand = null;
    ActivationBaseActivity activity = null;
    /**
     * Built once in the constructor from mVerifyingFormat and the application name; used as the
     * prefix of both getActivationMessage and getVerificationMessage.
     */
    String brandingMessage = null;
    /**
     * Holds 8 until onContentResult stores the branding result.
     */
    int brandingResult = 8;
    public CommandCallback commandCallback = null;
    /**
     * Must be set before onNumberVerified runs while branding is in progress, because that path
     * calls it without a null check.
     */
    ActivationWebPage webPage;
    /**
     * Cancelled and cleared when the timer with id 3 expires.
     */
    public CheckPhoneStateTask mCheckPhoneStateTask = null;

    /**
     * Static one-shot flag: activateNumber sets it when the number is already stored, and
     * onNumberVerified reads it to skip the success banner once and then clears it.
     */
    private static boolean suppressVerifySuccess = false;

    /**
     * The {0} placeholder is filled with the application name in the constructor.
     */
    private String mVerifyingFormat = "{0}:Verifying number";

    /**
     * Read and written only while holding lock, so callers on different threads see the latest
     * reply.
     */
    private String serverReply = null;

    private Object lock = new Object();

    /**
     * This method provides a single instance of ActivationManager
     * 
     * @param context
     *            context
     * @return singleton instance of the ActivationManager class
     */
    public synchronized static ActivationManager getInstance(Context context) {
        // The first caller's context creates the instance; contexts passed on later calls are
        // ignored.
        if (instance == null) {
            instance = new ActivationManager(context);
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    private ActivationManager(Context context) {
        // Keeps the application context so that the long-lived singleton holds no reference to an
        // activity.
        this.context = context.getApplicationContext();
        configManager = ConfigManager.getInstance(this.context);
        regStorage = RegistrationStorage.getInstance(this.context);
        brandingMessage = StringUtils.formatTemplate(mVerifyingFormat, new String[] {regStorage.getApplicationName()});
        // Both commands are created once per instance, so any fields put on them build up until
        // reset() replaces the manager.
        resetPinCommand = (ResetPINCommand) CommandManager.getInstance(
                this.context).createCommand(Commands.RESETPASSWORD.toString());
        uuCommand = CommandManager.getInstance(this.context).createCommand(
                Commands.UU.toString());
    }

    /**
     * Static, so it can run without an instance; it always sets enrollment data, then runs the
     * data collection initialisation only when IS_CDC_DRAWER_ENABLED is true.
     */
    public static void initCspEnrollment(Context context) {
        LogFacade.info(LOG_TAG, "Calling setEnrollmentData.");
        CSPUtility.invokeSetEnrollmentData(context);
        boolean cdcEnabled = ConfigManager.getInstance(context).getBooleanConfig(
                ConfigManager.Configuration.IS_CDC_DRAWER_ENABLED);
        LogFacade.info(LOG_TAG, "For CDCInitialize: Is the drawer enabled? " + cdcEnabled);
        // Initialize data collection drawer (if enabled)
        if (cdcEnabled) {
            CSPUtility.invokeCDCInitialize(context);
        }
    }

    /**
     * Asks PermissionUtils about SEND_SMS, READ_PHONE_STATE and READ_CONTACTS together;
     * sendActivationToServer turns the answer into UU state 1 or 2.
     */
    private boolean hasRequiredPermissions(Context context) {
        return PermissionUtils.checkPermissions(context, new String[] {
                Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS
        });
    }

    /**
     * Used as the fallback when building or sending the user update throws. It sends only when the
     * SIM tracking feature is on and the IMSI is longer than two characters; for example, an IMSI
     * of "31" is skipped.
     */
    private void sendAuthSimIfEnabled() {
        final JunkFilouDelegate delegate = new JunkFilouDelegate(context);
        final String sFeatureTrackSim = context.getString(ResourceIds.string.feature_track_sim);
        final boolean trackSimEnabled = delegate.isFeatureEnabled2(sFeatureTrackSim);
        if (trackSimEnabled) {
            final String imsi = CommonPhoneUtils.getImsi(context);
            if (TextUtils.isEmpty(imsi) == false && imsi.length() > 2) {
                sendAuthSimCommand();
            }
        } else {
            LogFacade.debug(LOG_TAG, "Not sending AuthSIM as this feature is not enabled");
        }
    }

    private void sendAuthSimCommand() {

        // An empty stored activation number means no number went through SMS verification, which
        // counts as manual registration here.
        boolean isManualRegistration = TextUtils.isEmpty(regStorage
                .getActivationNumber());

        try {
            CommandManager commandManager = CommandManager.getInstance(context);
            Command cmd = commandManager.createCommand(Commands.AUTHSIM
                    .toString());
            // The condition reduces to "tablet, or manual registration". A phone with a stored
            // activation number sends nothing.
            if (CommonPhoneUtils.isTablet(context) || (!(CommonPhoneUtils.isTablet(context)) && (isManualRegistration))) {
                cmd.putField("fa", "1");
                // Uses its own CommandService with no listener, so any reply to this command does
                // not reach onResponded or onFailed.
                CommandService cmdService = new CommandService(
                        context, false);
                cmdService.addCommand(cmd);
                cmdService.execute();
            }
        } catch (Exception e) {
            // Any failure while creating or sending the command is only logged at verbose level.
            LogFacade.verbose(LOG_TAG, "Exception: ", e);
        }
    }

    private static final String LOG_TAG = "ActivationManager";

    // callback from branding, either success or fail
    @Override
    public void onContentResult(int result) {
        LogFacade.debug(LOG_TAG, "Dynamic branding response.");
        this.brandingResult = result;
        // Stops the branding timer (id 2) so it does not also fire after a result has arrived.
        cancelTimer();

        // Any non-zero result counts as failure: the branding-done flag and install id are cleared
        // and the state moves to 9.
        if (result != 0) {
            /*
             * Clean up the branding info stored in db
             */
            RegistrationStorage.getInstance(context).setDynamicBrandingDone(false);
            RegistrationStorage.getInstance(context).setActivationInstallId("");
            setState(9);
        }

    }

    /**
     * Secondary branding results are ignored.
     */
    @Override
    public void onSecondaryResult(int result) {

    }

    public void setWebPage(ActivationWebPage webPage) {
        this.webPage = webPage;
    }

    /**
     * Only changes the handler of a timer that already exists; timers created later take whatever
     * activity is set at that moment.
     */
    public void attachActivity(ActivationBaseActivity parent, TimeoutThread.TimeoutHandler timeoutHandler) {
        this.activity = parent;
        if (timeoutTimer != null) {
            timeoutTimer.setTimeoutHandler(timeoutHandler);
        }
    }

    /**
     * Precondition: number must not be null, because equalsIgnoreCase is called on it.
     */
    public void activateNumber(String number) {
        cancelTimer();
        // The loop-back timer (id 1) and state 3 are set up only when branding is not in progress.
        // The delay is LOOP_BACK_TIMEOUT_SECS times 1000, so 60 seconds gives 60000 ms.
        if (!regStorage.isBrandingInProgress()) {
            timeoutTimer = null;
            timeoutTimer = new TimeoutThread(configManager.getIntConfig(ConfigManager.Configuration.LOOP_BACK_TIMEOUT_SECS) * 1000,
                    1, this,
                    (TimeoutThread.TimeoutHandler) activity);
            timeoutTimer.start();

            // Activation has started. Reset the flag
            // indicating whether the verification is automatic or not.
            regStorage.setActivationAutoVerification(false);
            setState(3);
        }
        String storedNumber = regStorage.getStoredNumber();
        final JunkFilouDelegate junkFilou = new JunkFilouDelegate(
                context);
        final String sFeatureTrackSim = context.getString(ResourceIds.string.feature_track_sim);
        // An SMS goes out only for a number that differs from the stored one, ignoring case, and
        // only when SMS commands or SIM tracking are allowed. Otherwise the number is treated as
        // verified at once, with the banner suppressed.
        if (number.equalsIgnoreCase(storedNumber) == false &&
                (
                        configManager.isAllowSmsCommands() ||
                                junkFilou.isFeatureEnabled2(sFeatureTrackSim)
                )
                ) {
            String msg = getVerificationMessage();
            // Send the verification SMS to the given number.

            SmsSender.sendSms(msg, number, context, false, false);
        } else {
            suppressVerifySuccess = true;
            onNumberVerified(number);
        }

    }

    /**
     * Adds a field to the shared UU command; it is sent on the next sendActivationToServer.
     */
    public void sendUuCommand(String key, String value) {
        uuCommand.putField(key, value);
    }

    // ///////////////////////////
    // start server UU operation.
    public void sendActivationToServer(boolean shouldPromptForAccount) {
        // shouldPromptForAccount selects state 15 instead of 5. Any exception in building or
        // sending falls back to sendAuthSimIfEnabled.
        try {
            boolean isPermissionEnabled = hasRequiredPermissions(context);
            // Records UU state 1 when all three permissions are granted and 2 otherwise.
            if (isPermissionEnabled) {
                StateManager.getInstance(context).setActivationUuState(1);
            } else {
                StateManager.getInstance(context).setActivationUuState(2);
            }

            // Initialize CSP enrollment data only if the C2DM token
            // was not sent in UU yet.
            final StateManager sm = StateManager.getInstance(context);
            // Enrollment is skipped once the C2DM token has already gone out in a UU.
            if (!sm.isC2dmTokenSentInUu()) {
                initCspEnrollment(context);
            }

            if (!shouldPromptForAccount) {
                setState(5);
            } else {
                setState(15);
            }
            commandService = new CommandService(context,
                    false);
            // Tablets never get the buddy or verified-number fields.
            boolean bTablet = regStorage.isTablet();
            if (!bTablet) {
                String buddyString = regStorage.getBuddyString();

                LogFacade.debug(LOG_TAG, "sendActivationToServer, sending UU");


                // A buddy string made only of ":" is treated as empty and left out.
                if (!TextUtils.isEmpty(buddyString) && !buddyString.equalsIgnoreCase(":")) {
                    uuCommand.putField("b", buddyString);
                }

                // The verified number is sent only when one is stored and the configuration allows
                // receiving commands.
                if (!TextUtils.isEmpty(regStorage.getActivationNumber())
                        && configManager.canReceiveCommands()) {
                    LogFacade.debug(LOG_TAG, "Client sending phone number via UU command");
                    uuCommand.putField("vm", regStorage.getActivationNumber());
                }
            }

            final CapabilityProxy cproxy = new CapabilityProxy(context);
            final SimCapability tCap = (SimCapability) cproxy.getCapability(
                    "mfe:TelephonyCapability");
            // Starts empty so that a missing telephony capability falls into the "nosim" branch
            // below.
            String cc = "";
            if (tCap != null) {
                cc = tCap.getDefaultSimOperator();
            }
            if (!TextUtils.isEmpty(cc) && cc.length() > 2) {
                uuCommand.putField("s", cc);
            } else // it is tablet or no sim card detected
            {
                // This reduces to "tablet, or phone with telephony hardware"; a phone without
                // telephony hardware gets no "s" field at all.
                if (regStorage.isTablet() || (!regStorage.isTablet() && CommonPhoneUtils.hasTelephonyHardware(context))) {
                    uuCommand.putField("s", "nosim");
                }
            }
            // Send the PIN only if it has the expected length
            if (!TextUtils.isEmpty(regStorage.getUserPin()) && regStorage.getUserPin().length() == 6) {
                uuCommand.putField("p", regStorage.getUserPin());
                regStorage.setUserPin(regStorage.getUserPin(), true);
            }
            if (LogFacade.isLoggable(LOG_TAG, 3)) {
                LogFacade.debug(LOG_TAG, "User email: " + regStorage.getUserEmail());
            }
            String userEmail = regStorage.getUserEmail();
            // The email and the "fa" field are added only for a dummy account that has a stored
            // email.
            if (!TextUtils.isEmpty(userEmail) && regStorage.isDummyMcAfeeAccount()) {
                uuCommand.putField("e", regStorage.getUserEmail());
                uuCommand.putField("fa", "1");
            }

            String cspClientId = AppSettings.getInstance(context).getCspClientId();
            if (!TextUtils.isEmpty(cspClientId)) {
                LogFacade.info(LOG_TAG, "Sending CSP client ID in UU command: " + cspClientId);
                uuCommand.putField("csp_id", cspClientId);
            }
            if (LogFacade.isLoggable(LOG_TAG, 3)) {
                // The PIN is masked before the command text is logged.
                LogFacade.debug(LOG_TAG, "User Update command = " + PINUtils.maskPin(uuCommand.toString()));
            }
            commandService.addCommand(uuCommand);
            // Registering this manager as listener routes the server result to onResponded or
            // onFailed.
            commandService.setListener(this);
            regStorage.setSendForcedAuthSim(true);
            commandService.send(false, false, false);
            // The UU timer (id 4) waits half of SERVER_TIMEOUT_SECS, using integer division: 45
            // seconds gives 22, so 22000 ms.
            timeoutTimer = new TimeoutThread(
                    (configManager.getIntConfig(ConfigManager.Configuration.SERVER_TIMEOUT_SECS) / 2) * 1000,
                    4, this, (TimeoutThread.TimeoutHandler) activity);
            timeoutTimer.start();

        } catch (Exception e) {
            LogFacade.warn(LOG_TAG, "Exception: ", e);
            sendAuthSimIfEnabled();
        }
    }

    // ///////////////////////////////
    // receives callback from server
    @Override
    public void onFailed(Command[] scmds, int resultCode) {
        NetworkError networkError = NetworkError.NOT_AVAILABLE;
        if (LogFacade.isLoggable(LOG_TAG, 3)) {
            LogFacade.debug(LOG_TAG, "CMD = "
                    + ((scmds != null && scmds.length > 0 && scmds[0] != null) ? PINUtils.maskPin(scmds[0]
                    .toString())
                    : scmds));
            LogFacade.debug(LOG_TAG, "state = " + state);
            LogFacade.debug(LOG_TAG, "Server reply = " + (String) null);
        }

        // Stops the UU timer so that a failure reported here does not also count as a timeout.
        cancelTimer();

        // Moves to state 10 only when the state is not 5 and no commands came back; in every other
        // case the state stays as it is.
        if (state != 5) {
            if (scmds == null || scmds.length < 1) {
                if (LogFacade.isLoggable(LOG_TAG, 3)) {
                    LogFacade.debug(LOG_TAG, "ServerResponded cmd = " + scmds);
                }
                setState(10);
            }
        }

    }

    @Override
    public void onResponded(Command[] scmds, String serverReply) {
        if (LogFacade.isLoggable(LOG_TAG, 3)) {
            LogFacade.debug(LOG_TAG, "CMD = "
                    + ((scmds != null && scmds.length > 0 && scmds[0] != null) ? PINUtils.maskPin(scmds[0]
                    .toString())
                    : scmds));
            LogFacade.debug(LOG_TAG, "state = " + state);
            LogFacade.debug(LOG_TAG, "Server reply = " + serverReply);
        }

        cancelTimer();

        // With no returned commands and a state other than 5, the flow moves to the error state
        // 10. If the first returned command's text starts with "uu", it is run locally as the
        // follow-up user update. In state 5 with no commands, nothing happens.
        if (state != 5 && (scmds == null || scmds.length < 1)) {
            if (LogFacade.isLoggable(LOG_TAG, 3)) {
                LogFacade.debug(LOG_TAG, "ServerResponded cmd = " + scmds);
            }
            setState(10);
        } else if ((scmds != null) && (scmds.length >= 1) && (scmds[0] != null)) {
            String serverMsg = scmds[0].toString();
            if (serverMsg.startsWith("uu")) {
                LogFacade.debug(LOG_TAG, "Execute second user update command sent after activation.");
                scmds[0].execute();
            }
        }
    }

    // ////////////////////////////////////////
    // timeout callbacks - for state control
    @Override
    public void onTimeout(int thread_id) {
        if (LogFacade.isLoggable(LOG_TAG, 3)) {
            LogFacade.debug(LOG_TAG, "timeoutThreadExit id " + thread_id);
        }
        // The expired thread has finished, so the reference is dropped; a later cancelTimer then
        // does nothing until a new timer is created.
        timeoutTimer = null;
        switch (thread_id) {
            // activity is used without a null check in cases 3, 0, 1 and 2, so an activity must be
            // attached before those timers expire.
            case 3: // started by startServerTimeout()
                ActivationActivity.activationRunning = false;
                if (mCheckPhoneStateTask != null) {
                    mCheckPhoneStateTask.cancel(true);
                    mCheckPhoneStateTask = null;
                } else {
                    if (LogFacade.isLoggable(LOG_TAG, 3)) {
                        LogFacade.debug(LOG_TAG, "Error  not expected thread id for mCheckPhoneStateTask:" + thread_id);
                    }
                }
                activity.onTimeoutInState(state);
                setState(2);
                break;

            // Id 0 reports the timeout and moves straight to state 4, the same state used when
            // device details are needed.
            case 0:
                activity.onTimeoutInState(state);
                setState(4);
                break;

            // After a failed loop-back the stored number (and, for dummy accounts, the email) is
            // cleared, but activation is still sent to the server; the account prompt is requested
            // only when the PIN popup is configured and no account exists.
            case 1: // loop-back verification timeout
                activity.onTimeoutInState(state);
                regStorage.setActivationNumber("");

                if (regStorage.isDummyMcAfeeAccount()) {
                    regStorage.setUserEmail("");
                }

                LogFacade.debug(LOG_TAG, "Finished resetting number after timeout.");
                boolean hasWSAccount = regStorage.hasIxsaRixAccount();
                boolean showPinCreationPopup = (boolean) configManager.getBooleanConfig(ConfigManager.Configuration.SHOW_PIN_CREATION_CONFIRMATION_POPUP);

                LogFacade.debug(LOG_TAG, "timeoutThreadExit: hasWSAccount: " + hasWSAccount
                        + "showPinCreationPopup: " + showPinCreationPopup);
                sendActivationToServer(showPinCreationPopup ? !hasWSAccount : false);
                break;

            // Branding took too long, so the flow goes on without it, using the same choice as
            // proceedAfterActivation.
            case 2: // dynamic branding timeout
                activity.onTimeoutInState(state);

                LogFacade.debug(LOG_TAG, "Dynamic branding times out. Proceed to next step.");

                if (needsDeviceDetails()) {
                    setState(4);
                } else {

                    LogFacade.debug(LOG_TAG, "No device details needed. Proceed after dynamic branding timed out.");
                    sendActivationToServer(false);
                }
                break;

            // On a UU timeout the handling is passed to UuTimeoutHandler.
            case 4: // UU server timeout
                UuTimeoutHandler.handleTimeout(context, true);
                break;

            default:
                break;
        }

    }

    /**
     * Unregisters this manager from dynamic branding updates.
     */
    public void unregisterBranding() {
        // Also drops the reset-PIN command along with the branding observer.
        resetPinCommand = null;
        DynamicBrandingManagerDelegate dynamicBrandingManager = new DynamicBrandingManagerDelegate(
                context);

        dynamicBrandingManager.unregisterObserver(this);
    }

    /**
     * Records the verified number, SIM and MCC, then picks the next step: the branding web page,
     * sending to the server after manual verification, or for automatic verification starting
     * branding or sending to the server.
     */
    public void onNumberVerified(String number) {

        if (LogFacade.isLoggable(LOG_TAG, 3)) {
            LogFacade.debug(LOG_TAG, "Current state - " + state);
        }

        cancelTimer();

        if (LogFacade.isLoggable(LOG_TAG, 3)) {
            LogFacade.debug(LOG_TAG, "Number verified! " + number);
        }
        // The success banner is shown only when an activity is attached and the call did not come
        // from the already-stored path in activateNumber.
        if (!suppressVerifySuccess && (activity != null)) {
            activity.showBanner(context.getString(ResourceIds.string.ws_activation_msisdn_verification_success), 1);
        }
        suppressVerifySuccess = false;

        // Stored country code and activation number joined as plain strings, used when the
        // incoming number is not in "+" form.
        String storedNumber = regStorage.getActivationCountry() + regStorage.getActivationNumber();
        if (LogFacade.isLoggable(LOG_TAG, 3)) {
            LogFacade.debug(LOG_TAG, "Stored number: " + storedNumber);
        }

        // If the number arrived in international format, keep it as the verified number
        if (!number.startsWith("+")) {
            number = storedNumber;
        }
        regStorage.setStoredNumber(number);
        regStorage.setActivationNumber(number);
        regStorage.setCurrentSim(CommonPhoneUtils.getImsi(context));
        regStorage.setMcc(CommonPhoneUtils.getMccWithLocaleFallback(context));

        // The web page callback must run on its UI thread because this method can be called from
        // the SMS or command path.
        if (regStorage.isBrandingInProgress()) {
            webPage.runOnUiThread(new Runnable() {
                public void run() {
                    webPage.onNumberVerified(1);
                }
            });
        } else if (!regStorage.isAutoVerification()) {
            LogFacade.debug(LOG_TAG, "Sending activation to server ...");
            boolean hasWSAccount = regStorage.hasIxsaRixAccount();
            boolean showPinCreationPopup = (boolean) configManager.getBooleanConfig(ConfigManager.Configuration.SHOW_PIN_CREATION_CONFIRMATION_POPUP);

            LogFacade.debug(LOG_TAG, "loopBackSMSReceived: hasWSAccount: " + hasWSAccount
                    + "showPinCreationPopup: " + showPinCreationPopup);
            sendActivationToServer(showPinCreationPopup ? !hasWSAccount : false);

        } else {
            // The verification is automatic. Start dynamic branding if it is
            // not done yet, otherwise send the activation to the server.
            final RegistrationStorage registrationStorage = RegistrationStorage.getInstance(context);
            // With automatic verification, state 7 starts branding if it is not done; a tablet
            // whose branding is already done takes neither step here.
            boolean startAdiFlow = !registrationStorage.isDynamicBrandingDone();
            if (startAdiFlow) {
                setState(7);
            } else if (!CommonPhoneUtils.isTablet(context)) {
                LogFacade.debug(LOG_TAG, "Sending activation to server ...");
                sendActivationToServer(false);
            }
        }
    }

    //verify if previous state was saved in prefs.
    public int resolveState() {
        // An activated device always resolves to 6. Storage is read only while the in-memory state
        // is still 1; a stored 1 becomes 11.
        if (regStorage.isActivated()) {
            state = 6;
        } else if (state == 1) {
            state = regStorage.getActivationState();
            if (state == 1) {
                state = 11;
            }
            int prevState = regStorage.getActivationPrevState();
            //try to recover from the server error state
            switch (state) {
                // A stored error state 10 is recovered. If the state before it was 2, the flow
                // goes to 4 through setState, which also saves it. Otherwise the previous state,
                // for example 5, is returned and held in memory but not saved.
                case 10:
                    if (prevState == 2) {
                        setState(4);
                        return 4;
                    }
                    state = prevState;
                    return prevState;
            }

        }
        return state;
    }

    /**
     * Called when dynamic branding finished without error.
     */
    @Override
    public void onBrandingFinished(int result) {
        // mark the device as a tablet
        if (CommonPhoneUtils.isTablet(context)) {
            // Marks the device as a tablet in StateManager when CommonPhoneUtils reports a tablet.
            StateManager.getInstance(context).markTablet();
        }
        // If preload is enabled, set the permanent flag, otherwise reset it.
        if (configManager.isPreloadEnabled()) {
            RegistrationStorage.getInstance(context).setPreloadEnabled(true);
        } else {
            RegistrationStorage.getInstance(context).setPreloadEnabled(false);
        }
        LogFacade.debug(LOG_TAG, "After dynamic branding responded with no error.");

        // A device that needs recovery returns to state 11 before any services start. Otherwise
        // services start first, and then the flow goes to device details or sends to the server.
        if (regStorage.needsRecovery()) {
            setState(11);
        } else {
            startServicesAfterActivation2();
            if (needsDeviceDetails()) {
                setState(4);
            } else {
                LogFacade.debug(LOG_TAG, "No device details needed. Proceed after activation.");
                sendActivationToServer(false);
            }

        }
    }

    /**
     * Branding start needs no action here.
     */
    @Override
    public void onBrandingStarted() {
    }

    public void registerBrandingListener(Context context) {
        // The branding timer (id 2) waits twice the loop-back timeout (60 seconds gives 120000 ms)
        // and has no handler, so only onTimeout reacts to it.
        timeoutTimer = new TimeoutThread(configManager.getIntConfig(ConfigManager.Configuration.LOOP_BACK_TIMEOUT_SECS) * 2000,
                2, this, null);
        timeoutTimer.start();
        // 	subscribe to branding manager to get callback on branding result
        DynamicBrandingManagerDelegate dynamicBrandingManager = new DynamicBrandingManagerDelegate(
                this.context);

        dynamicBrandingManager.registerObserver(this);
    }

    public void setState(int nstate) {
        // The old state is saved as the previous state before it is overwritten, which
        // resolveState relies on when recovering from state 10.
        regStorage.setActivationPrevState(state);
        int prevState = state;

        state = nstate;
        // If the activity throws while handling the change, the in-memory state still becomes
        // nstate but 11 is saved, so a restart resumes from state 11. For example, setState(5)
        // with a failing activity leaves 5 in memory and 11 in storage.
        try {
            if (activity != null) {
                activity.onStateChanged(prevState, state);
            }
        } catch (Exception e) {
            // Save the OOBE state so that the flow can be resumed later
            nstate = 11;
        }
        //Save the current state
        regStorage.setActivationState(nstate);
    }

    /**
     * all tasks done!
     */
    public void completeSetup() {
        // set permanent email address in preferences
        String email = regStorage.getUserEmail();
        // An empty email leaves the stored forgot-PIN email unchanged.
        if (!TextUtils.isEmpty(email)) {
            regStorage.setPhoneForgotPinEmail(email);
        }

        if (configManager.getBooleanConfig(ConfigManager.Configuration.PAYMENT_ENABLED)) {
            // The purchase period starts at network time, not device time.
            regStorage.setPurchasePeriodStartTime(regStorage.getNetworkTimeMillis());
        }

        //load telephony info
        loadTelephonyInfo();

        //start sqa tip notification scheduler on completing activation
        ConfigManager cfg = ConfigManager.getInstance(context);
        boolean isSqaEnabled = cfg.getBooleanConfig(ConfigManager.Configuration.SECURITY_QUESTION_ENABLED);
        // Starts the security question tip scheduler service only when that feature is configured.
        if (isSqaEnabled) {
            Intent sqauserTipSchedulerIntent = QuaveVexIntents.SECURITY_QUESTION_USER_TIP_SCHEDULER.createIntent(context);
            context.startService(sqauserTipSchedulerIntent);
        }
        // State 6 is the same code resolveState gives for an activated device.
        setState(6);
    }

    /**
     * loads safe sim and current sim details
     */
    public void loadTelephonyInfo() {
        String currentSim = CommonPhoneUtils.getImsi(context);

        // An IMSI of two characters or fewer counts as no SIM, and the SIM-present flag is set to
        // false.
        if (TextUtils.isEmpty(currentSim) == false && currentSim.length() > 2) {
            // add the current SIM as a safe SIM and mark it active
            regStorage.addSafeSim(CommonPhoneUtils.getImsi(context));
            regStorage.setCurrentSim(CommonPhoneUtils.getImsi(context));

            final CapabilityProxy cproxy = new CapabilityProxy(context);
            SimCapability tCap = (SimCapability) cproxy.getCapability(
                    "mfe:TelephonyCapability");

            if (tCap != null) {
                // The loop runs getDefaultPhoneType() times and asks getSubscriberId for each
                // index; only non-empty ids that are not already safe SIMs are added.
                final int count = tCap.getDefaultPhoneType();
                for (int i = 0; i < count; ++i) {
                    String simId = tCap.getSubscriberId(i);
                    if (TextUtils.isEmpty(simId) == false) {
                        if (regStorage.isSafeSim(simId) == false) {
                            regStorage.addSafeSim(simId);
                        }
                    }
                }
            }
            regStorage.setSimPresent(true);
        } else {
            regStorage.setSimPresent(false);
        }

        // When configured, a separate UU command carrying only the device model is dispatched with
        // no callback; it is independent of the shared uuCommand.
        if (configManager.getBooleanConfig(ConfigManager.Configuration.SEND_TACTIVATE_OVER_SMS)) {
            // Initialize CSP enrollment data only if the C2DM token was not sent in UU yet
            final StateManager sm = StateManager.getInstance(context);
            if (!sm.isC2dmTokenSentInUu()) {
                initCspEnrollment(context);
            }

            CommandManager commandManager = CommandManager.getInstance(context);
            Command tactivateCommand = commandManager.createCommand(Commands.UU
                    .toString());

            tactivateCommand.putField("mc", DeviceIdUtils
                    .getDeviceModel());

            CommandManager.getInstance(context).dispatchCommand(tactivateCommand, null);
        }


    }

    public int getBrandingResult() {
        return brandingResult;
    }

    /**
     * Same text as getVerificationMessage, but registration storage is not refreshed first.
     */
    public String getActivationMessage() {
        if (LogFacade.isLoggable(LOG_TAG, 3)) {
            LogFacade.debug(LOG_TAG, "Message: " + brandingMessage + " " + regStorage.getFormattedNumber());
        }
        StringBuilder strBuilder = new StringBuilder(256);
        strBuilder.append(brandingMessage);
        strBuilder.append(" ");
        strBuilder.append(regStorage.getFormattedNumber());
        return strBuilder.toString();
    }

    /**
     * Changes only the in-memory state; the saved state is untouched and is read again by the next
     * resolveState.
     */
    public void resetState() {
        state = 1;
    }

    /**
     * Messaging registration runs on a background thread and its exceptions are only logged. The
     * server-activated flag and the heartbeat broadcast happen at once, whatever the outcome of
     * that registration.
     */
    public void startServicesAfterActivation2() {

        LogFacade.debug(LOG_TAG, "Starting services after activation");
        final MessagingService msgSvc = new MessagingDelegate(context);
        if (msgSvc.isAvailable2()) {
            BackgroundExecutor.runInBackground(new Runnable() {

                public void run() {
                    try {
                        msgSvc.register2();
                    } catch (Exception e) {
                        LogFacade.info(LOG_TAG, "startServicesAfterActivation()", e);
                    }
                }
            });
        }
        regStorage.setServerActivated(true);

        // Schedule the heartbeat.
        Intent scheduleHBIntent = QuaveVexIntents.SCHEDULE_HB.createIntent(context);
        context.sendBroadcast(scheduleHBIntent);
    }

    public void clearFeatureState() {
        // Asks the feature delegate to notify its listeners asynchronously.
        JunkFilouDelegate jf = new JunkFilouDelegate(context);
        jf.notifyListenersAsync();
    }

    public void startServerTimeout() {
        try {
            // The phone-state timer (id 3) uses the full SERVER_TIMEOUT_SECS, and any failure to
            // start it is logged.
            timeoutTimer = new TimeoutThread(configManager.getIntConfig(ConfigManager.Configuration.SERVER_TIMEOUT_SECS) * 1000,
                    3, this, (TimeoutThread.TimeoutHandler) activity);
            timeoutTimer.start();
        } catch (Exception e) {
            LogFacade.warn(LOG_TAG, "Exception ", e);
        }
    }

    /**
     * Returns true in three cases: PIN creation configured with the activation PIN feature on; no
     * stored email; or a phone with pending registration and an IMSI longer than two characters.
     * For example, a tablet with an email and no PIN configuration returns false.
     */
    public boolean needsDeviceDetails() {
        final String currentSim = CommonPhoneUtils.getImsi(context);

        Boolean isActivationPinEnabled = configManager.getBooleanConfig(ConfigManager.Configuration.CREATE_ASK_PIN)
                || StateManager.getInstance(context).isActivationPinFeaturesEnabled();

        return configManager.isCreatePin() && isActivationPinEnabled
                || TextUtils.isEmpty(regStorage.getUserEmail())
                || !regStorage.isTablet() && regStorage.isRegistrationPending()
                && !TextUtils.isEmpty(currentSim) && currentSim.length() > 2;
    }

    /**
     * The same choice between device details (state 4) and sending to the server is used after
     * branding finishes and after the branding timeout.
     */
    public void proceedAfterActivation() {
        if (needsDeviceDetails()) {
            setState(4);
        } else {
            LogFacade.debug(LOG_TAG, "No device details needed. Proceed after activation.");
            sendActivationToServer(false);
        }
    }

    public String getVerificationMessage() {
        // Storage is refreshed so that the SMS text uses the current formatted number.
        regStorage.refreshState();
        StringBuilder msg = new StringBuilder(256);
        msg.append(brandingMessage);
        msg.append(" ");
        msg.append(regStorage.getFormattedNumber());
        return msg.toString();
    }

    public void cleanupBrandingInfo() {
        LogFacade.debug(LOG_TAG, "**CleanupBrandingInfo***** ");
        final RegistrationStorage registrationStorage = RegistrationStorage.getInstance(context);
        // Clears every stored activation field so that a later activation starts empty.
        registrationStorage.setActivationProvisioningId("");
        registrationStorage.setActivationMcAfeeEmail("");
        registrationStorage.setActivationNumber("");

        // The branding id is reset to the OEM default unless it should be kept; the keep flag is
        // cleared right after, so it applies to one cleanup only.
        if (!registrationStorage.isKeepBrandingId()) {
            //Reset	the	branding id	to defaults
            DynamicBrandingManagerDelegate brandingManager = new DynamicBrandingManagerDelegate(
                    context);

            //Reset	branding id to the oem specific branding id
            brandingManager.setBrandingId(OemBranding
                    .getBrandingId(context));
        }
        registrationStorage.setKeepBrandingIdAfterDisconnection(false);
        registrationStorage.setActivationInstallId("");
        registrationStorage.setActivationDeviceNickName("");
        registrationStorage.setAccountCredentialFlags(0);

        registrationStorage.setApplicationName("");
        registrationStorage.setActivationAutoVerification(false);


        // The flex flag is read before setDefaultConfig below resets the configuration, so it can
        // be written back afterwards.
        final boolean bIS_MAA = ConfigManager.getInstance(context).isFlex();
        final boolean bIS_OEM = ConfigManager.getInstance(context).isIspBuild();
        if (LogFacade.isLoggable(LOG_TAG, 3)) {
            LogFacade.debug(LOG_TAG, "CleanupBrandingInfo, isISP:"
                    + bIS_OEM + ", isFlex: " + bIS_MAA);
        }
        // Only ISP builds that are not flex lose the stored activation code and its request flag.
        if (ConfigManager.getInstance(context).isIspBuild() && !ConfigManager.getInstance(context).isFlex()) {
            registrationStorage.setActivationRequestActivationCode(false);
            registrationStorage.setActivationCode("");
        }
        // When branding had completed, its files are deleted and the default configuration is
        // restored. The force-tablet and force-phone values are then copied back from the branding
        // referrer storage, each defaulting to false.
        if (registrationStorage.isDynamicBrandingDone()) {
            BrandManager.deleteBrandingFiles(context);
            LogFacade.debug(LOG_TAG, "DynamicBranding is done clean up db");
            ConfigManager.getInstance(context).setDefaultConfig();
            final ConfigManager cfg = ConfigManager.getInstance(context);
            try {
                // Read the referrer preferences.
                final StorageManagerDelegate eDel = new StorageManagerDelegate(context);
                final Storage prefs = (Storage) eDel.getItem("branding.referrer");
                cfg.setConfigValue(ConfigManager.Configuration.FORCE_TABLET,
                        String.valueOf(prefs.getBoolean("force_tablet", false)));
                cfg.setConfigValue(ConfigManager.Configuration.FORCE_PHONE,
                        String.valueOf(prefs.getBoolean("force_phone", false)));
            } catch (UseConfigSpecificMethod e1) {
                LogFacade.verbose(LOG_TAG, "CleanupBrandingInfo()", e1);
            }
        }

        //Reset branding done flag
        registrationStorage.setDynamicBrandingDone(false);
        if (LogFacade.isLoggable(LOG_TAG, 3)) {
            LogFacade.debug(LOG_TAG, "bIS_MAA " + bIS_MAA);
        }
        if (bIS_MAA) {
            try {
                ConfigManager.getInstance(context).setConfigValue(ConfigManager.Configuration.IS_FLEX,
                        "true");
            } catch (UseConfigSpecificMethod e) {
                LogFacade.verbose(LOG_TAG, "CleanupBrandingInfo()", e);
            }
        }

        final ConfigManager cfg = ConfigManager.getInstance(context);
        // The configuration cache is cleared for builds whose preferences identify them as such.
        if (cfg.isIntelBuildFromPrefs(context)) {
            cfg.clearCache();
        }
    }

    public String getServerReply() {
        synchronized (lock) {
            return serverReply;
        }
    }

    public void setServerReply(String mServerReply) {
        synchronized (lock) {
            this.serverReply = mServerReply;
        }
    }

    public void cancelTimer() {
        // Cancels the timer but keeps the reference, so calling it again on the same timer cancels
        // it again.
        if (timeoutTimer != null) {
            timeoutTimer.cancelTimeout();
        }
    }

    public void onOobeActivationDone() {
        LogFacade.debug(LOG_TAG, "OOBE Activation Done");
        cancelTimer();
        // A completed OOBE activation moves to 14; otherwise the flow goes back to 11, the first
        // step.
        if (StateManager.getInstance(context).isOobeActivationCompleted()) {
            LogFacade.debug(LOG_TAG, "OOBE Activation successfully");
            setState(14);
        } else {
            LogFacade.debug(LOG_TAG, "OOBE Activation failed. Back to step 1");
            setState(11);
        }
    }

    boolean isActivating = false;
}
