package com.zenrivio.oobe;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.activation.ActivationManager;
import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;
import com.zenrivio.oobe.storage.OobeStorage;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.utils.AlarmUtils;
import com.zenrivio.wsstorage.StateManager;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide singleton that retries OOBE registration with credentials kept in
 * RegistrationStorage. initRetryCount seeds the persisted "OOBE_RETRY_COUNT" from OobeStorage.
 * retryIfPending starts a low-priority thread only when the device is not activated, retries
 * remain and no attempt holds retryLock; that thread loads the stored credentials and runs
 * processCredentials. processCredentials holds the lock while BackgroundRegistration3 runs, hands
 * the result to processResult, and then decrements the counter. processResult either clears
 * credentials, schedules a retry alarm or resets the counter.
 */
public final class RetryOobeRegistration {

    private static final String TAG = "RetryOOBERegistration";
    private final Context context;
    /**
     * Static and shared by all callers; shouldRetry reads its locked state so that a new attempt
     * is not started while processCredentials holds it.
     */
    private static final ReentrantLock retryLock = new ReentrantLock();
    /**
     * Becomes true once retryIfPending starts a thread and stays true for the life of the
     * singleton.
     */
    private boolean registrationPending;
    private static RetryOobeRegistration instance = null;
    
    private RetryOobeRegistration(Context context) {
        this.context = context.getApplicationContext();
        registrationPending = false;
    }
    
    /**
     * A null context throws; the first caller's application context is kept and the contexts of
     * later calls are ignored.
     */
    public synchronized static RetryOobeRegistration getInstance(Context context) {
        if(context == null) {
            throw new IllegalArgumentException();
        }
        if (instance == null) {
            instance = new RetryOobeRegistration(context);
        }
        return instance;
    }
    
    private void scheduleRetryAlarm(int retryNumber) {
        long interval = OobeStorage.getInstance(context).getRetryPeriod();
        long now = System.currentTimeMillis();
        // The alarm fires one retry period from now: a period of 60000 ms set at time T fires at T
        // + 60000, in wall-clock RTC time.
        long alerttime = now + interval;
        if(LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "current time " + now + "setting alarm at " + alerttime);
        }
        Intent retryIntent = new Intent("com.zenrivio.oobe.registration.retry");
        // The fixed request code 100 and the same action make every call build an equal
        // PendingIntent for the retry broadcast.
        final PendingIntent sender = PendingIntent.getBroadcast(context, 100, retryIntent, 0);
        final Object alarmManagerObj = context.getSystemService(Context.ALARM_SERVICE);
        AlarmManager alarmManger = (AlarmManager) alarmManagerObj;
        AlarmUtils.scheduleOneShot(alarmManger,
                AlarmManager.RTC,
                alerttime,
                sender);
        LogFacade.debug(TAG, "alarm has been scheduled");
    }
    
    private synchronized void resetRetryCounter() {
        RegistrationStorage.getInstance(context).putLong("OOBE_RETRY_COUNT", 0L);
    }

    private synchronized boolean hasRetriesLeft() {
        long retryCount = RegistrationStorage.getInstance(context).getLong("OOBE_RETRY_COUNT", 0L);
        if(LogFacade.isLoggable(TAG, Log.DEBUG)) { 
            LogFacade.debug(TAG, "Retry counter is " + retryCount);
        }
        // Only a positive stored count allows a retry; a count that was never set reads as 0.
        return retryCount > 0;
    }

    private synchronized void decrementRetryCounter() {
        long retryCount = RegistrationStorage.getInstance(context).getLong("OOBE_RETRY_COUNT", 0L);
        // At 0 the counter is left alone, so it never goes negative, and the retry date is written
        // only when a decrement actually happens.
        if(retryCount > 0) {
            RegistrationStorage.getInstance(context).putLong("OOBE_RETRY_COUNT", retryCount - 1);
            long now = System.currentTimeMillis();
            RegistrationStorage.getInstance(context).putLong("OOBE_RETRY_DATE", now);
        }
    }

    private void clearPinAndPassword() {
        LogFacade.debug(TAG, "removing pin and password");
        // Values are blanked with empty strings rather than removed.
        RegistrationStorage.getInstance(context).putString("MCAFEE_ACCOUNT_PASSWORD", "");
        RegistrationStorage.getInstance(context).putString("PIN", "");
    }
    
    private void clearPhoneAndEmail() {
        LogFacade.debug(TAG, "removing phone number and email address");
        RegistrationStorage.getInstance(context).putString("PHONE_NUMBER", "");
        RegistrationStorage.getInstance(context).putString("DEFAULT_EMAIL_ADDRESS", "");
    }

    /**
     * Does nothing when the device is activated. Otherwise it starts an attempt only when
     * shouldRetry allows it, and the thread tells ActivationManager when the attempt ends, whether
     * it passed or failed.
     */
    public void retryIfPending() {
        boolean activated = isActivated();
        if(!activated) {
            //check for retry count.
            if(shouldRetry()) {
                LogFacade.debug(TAG, "OOBE activation pending. Lets give it a try.. show up progress dialog after starting the thread");
                registrationPending = true;
                final Thread t = new Thread() {
                    @Override
                    public void run() {
                        LogFacade.debug(TAG, "OOBE activation - trying now");
                        Credential credential = loadStoredCredentials();
                        processCredentials(credential);
                        LogFacade.debug(TAG, "OOBE activation done - Either passed/failed");
                        ActivationManager activationManager = ActivationManager.getInstance(context);
                        activationManager.onOobeActivationDone();
                    }
                };
                // The attempt runs at minimum thread priority, off the caller's thread.
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            } else {
                LogFacade.debug(TAG, "OOBE not enabled. Returning");
            }
        }
    }


    /**
     * Called before the counter is decremented, so it sees the count from before this attempt. For
     * example, with a count of 1 a network error still schedules an alarm, then the decrement
     * drops the count to 0, and a later retryIfPending finds no retries left.
     */
    void processResult(ResultCode resultCode) {
        if(LogFacade.isLoggable(TAG, Log.DEBUG)) { 
            LogFacade.debug(TAG, "processing results " + resultCode);
        }
        if(resultCode == ResultCode.SUCCESS) { 
            //mark that the activation was successful.
            StateManager.getInstance(context).setOobeActivationCompleted(true);

            // clear the stored credentials
            clearPhoneAndEmail();
            clearPinAndPassword();
        } else if (resultCode == ResultCode.ERROR_NETWORK
                || resultCode == ResultCode.UNKNOWN){
            // Only network and unknown errors can lead to a retry alarm; every other failure falls
            // through to the final branch.
            long retries = RegistrationStorage.getInstance(context).getLong("OOBE_RETRY_COUNT", 0L);
            
            if(LogFacade.isLoggable(TAG, Log.DEBUG)) { 
                LogFacade.debug(TAG, "processResult Retry counter is " + retries);
            }
            if(retries > 0) {
                LogFacade.debug(TAG, "going to schedule alarm");
                scheduleRetryAlarm((int)retries);
            } else {
                // With no retries left, the PIN and password are cleared but the phone number and
                // email are kept.
                clearPinAndPassword();
                resetRetryCounter();
            }
        } else {
            // For any other error the counter goes to 0, so no further retry happens until
            // initRetryCount seeds it again.
            clearPinAndPassword();
            resetRetryCounter();
        }
    }
    
    
    /**
     * The serial key is not stored, so loadStoredCredentials always rebuilds the credential with a
     * null serial key; a null credential stores nothing.
     */
    public void storeCredentials(Credential credential) {
        if(credential != null) {
            RegistrationStorage storage = RegistrationStorage.getInstance(context);
            storage.setEmail(credential.getEmail());
            storage.setPin(credential.getPin());
            storage.setPassword(credential.getPassword());
            storage.setPhoneNumber(credential.getPhoneNumber());
            storage.setActivationCode(credential.getActivationCode());
        }
    }
    
    /**
     * Checks run in order and the first failure decides the result: with a valid PIN, a bad email
     * and a bad password the result is ERROR_EMAIL.
     */
    ResultCode validateCredentials(Credential credential) {
        
        ResultCode result = ResultCode.SUCCESS;
        if(credential == null) {
            result = ResultCode.ERROR_INVALID_DATA;
        } else if(!credential.isValidPin(credential.getPin())) {
            result = ResultCode.ERROR_PIN;
        } else if(!credential.isValidEmail(credential.getEmail())) {
            result = ResultCode.ERROR_EMAIL;
        } else if(TextUtils.isEmpty(credential.getActivationCode()) && TextUtils.isEmpty(credential.getSerialKey())) {
                // the password is validated only when neither an activation code
                // nor a serial key is given.
                if(!credential.isValidPassword(credential.getPassword())) {
                    result = ResultCode.ERROR_PASSWORD;
                }
        }
        return result;
    }
    
    /**
     * Seeds the counter from OobeStorage's configured count and sets the retry date back to 0.
     */
    public synchronized void initRetryCount() {
        final OobeStorage storage = OobeStorage.getInstance(context);
        long retryCount = storage.getRetryCount();
        RegistrationStorage.getInstance(context).putLong("OOBE_RETRY_COUNT",
                retryCount);
        RegistrationStorage.getInstance(context).putLong("OOBE_RETRY_DATE", 0L);
    }

    /**
     * Holds both the instance monitor and the static retryLock while registration runs. The
     * counter is decremented after every attempt, including a successful one.
     */
    public synchronized ResultCode processCredentials(Credential credential) {
        ResultCode result;
        LogFacade.debug(TAG, "processing credentials");
        try {
            retryLock.lock();
            final BackgroundRegistration3 registrationManager = new BackgroundRegistration3(context);
            result = registrationManager.startRegistration(credential);
            if(LogFacade.isLoggable(TAG, Log.DEBUG)) { 
                LogFacade.debug(TAG, "result code is " + result);
            }
            processResult(result);

            if(LogFacade.isLoggable(TAG, Log.DEBUG)) { 
                LogFacade.debug(TAG, "Result code of processing credential " + result);
            }

            //decrement retry count
            decrementRetryCounter();
        } finally {
            retryLock.unlock();
        }
        return result;
    }
    
  
    /**
     * Rebuilds a Credential from the stored fields; the serial key is always null because it is
     * never stored.
     */
    public Credential loadStoredCredentials() {

        final RegistrationStorage storage = RegistrationStorage.getInstance(context);

        final String unencryptedEmail = storage.getEmail();

        final String unencryptedPassword = storage.getPassword();
        
        final String phoneNumber = storage.getPhoneNumber();

        final String pin = storage.getPin();
        final String activationCode = storage.getActivationCode();

        if(LogFacade.isLoggable(TAG, Log.DEBUG)) { 
            LogFacade.debug(TAG, "Stored data email: "
                + unencryptedEmail
                + " phone number: " 
                + phoneNumber);
        }
        final Credential credential = new Credential(unencryptedEmail,
                unencryptedPassword,
                phoneNumber,
                pin,
                activationCode,
                null);
        
        if(LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "Credential " + credential.toString());
        }
        return credential;
    }

    public boolean isActivated() {
        return RegistrationStorage.getInstance(context).isActivated();
    }

    /**
     * True only when the stored count is positive and no thread currently holds retryLock.
     */
    public synchronized boolean shouldRetry() {
        return hasRetriesLeft() && !retryLock.isLocked();
    }

    public boolean isRegistrationPending() {
        return registrationPending;
    }
}
