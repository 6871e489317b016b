/*
 * Runs dynamic branding as a blocking call. startDynamicBranding resets resultCode to UNKNOWN, and
 * runDynamicBranding starts a timeout timer, registers this object as observer of a new
 * DynamicBrandingManagerDelegate, then waits on lock. Either onContentResult or onTimeout writes
 * resultCode and calls notifyBrandingDone, which wakes the waiting thread so startDynamicBranding
 * can return that code. The running flag, cleared only by onBrandingFinished, stops a second run
 * from starting while one is marked active.
 */
package com.zenrivio.oobe;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.zenrivio.activation.ActivationManager;
import com.zenrivio.dynamicbranding.BrandingListener;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerDelegate;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.core.TimeoutTimer;

/**
 * Class that handles the DynamicBranding
 * 
 */
final class BackgroundDynamicBranding implements BrandingListener,
        TimeoutTimer.Listener {
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static BackgroundDynamicBranding instance = null;

    private Context appContext;

    private BackgroundRegistrationError.ResultCode resultCode;

    /**
     * Written only under lock; the wait loop in runDynamicBranding exits once it is true.
     */
    private volatile boolean branchingDone;

    /**
     * Set true after the observer is registered and set false only in onBrandingFinished.
     */
    private volatile boolean running = false;

    private Object lock = new Object();

    private TimeoutTimer timer;

    private BackgroundDynamicBranding(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Synchronized so concurrent first calls create one instance. A null context throws
     * IllegalArgumentException, and the context passed on later calls is ignored.
     */
    public static synchronized BackgroundDynamicBranding getInstance(
            Context context) {
        if (null == context) {
            throw new IllegalArgumentException();
        }
        if (null == instance) {
            instance = new BackgroundDynamicBranding(
                    context.getApplicationContext());
        }
        return instance;

    }

    private void runDynamicBranding() {
        synchronized (lock) {
            // When a run is already marked active this returns at once without waiting, so
            // startDynamicBranding reports UNKNOWN.
            if (running) {
                LogFacade.error("BackgroundDynamicBranding",
                        "dynamic branding is already running");
                return;
            }
        }
        // The timeout is twice the configured loop-back seconds, in milliseconds; a setting of 30
        // gives 30 * 2 * 1000 = 60000 ms.
        timer = new TimeoutTimer(ConfigManager.getInstance(
                appContext).getIntConfig(
                        ConfigManager.Configuration.LOOP_BACK_TIMEOUT_SECS)
                * 2 * 1000, 1, this, null);
        timer.start();
        DynamicBrandingManagerDelegate lDynamicBrandingManager = new DynamicBrandingManagerDelegate(
                appContext);
        lDynamicBrandingManager.registerObserver(this);

        synchronized (lock) {
            running = true;
        }

        // block until a branding result or the timeout arrives
        synchronized (lock) {
            branchingDone = false;
            // The flag is re-checked after every wakeup and an interrupt is only logged, so the
            // thread keeps waiting until a result or the timeout sets the flag.
            while (!branchingDone) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    LogFacade.info("BackgroundDynamicBranding",
                            "doDynamicBranding: ", e);
                }
            }
        }
    }

    private void notifyBrandingDone() {
        synchronized (lock) {
            branchingDone = true;
            lock.notifyAll();
        }

    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    public BackgroundRegistrationError.ResultCode startDynamicBranding() {

        resultCode = BackgroundRegistrationError.ResultCode.UNKNOWN;
        LogFacade.debug("BackgroundDynamicBranding",
                "startDynamicBranding doDynamicBranding: start");
        runDynamicBranding();
        LogFacade.debug("BackgroundDynamicBranding",
                "startDynamicBranding doDynamicBranding: end");
        return resultCode;
    }

    @Override
    public void onTimeout(int aStatus) {
        // Only status 1 is acted on; any other status leaves resultCode and the waiting thread
        // untouched.
        if (aStatus == 1) {
            resultCode = BackgroundRegistrationError.ResultCode.ERROR_TIMEOUT;
            notifyBrandingDone();
        }

    }

    @Override
    public void onBrandingFinished(int status) {
        if (LogFacade.isLoggable("BackgroundDynamicBranding", 3)) {
            LogFacade.debug("BackgroundDynamicBranding",
                    "onDynamicBrandingFinish result: " + status);
        }

        synchronized (lock) {
            running = false;
        }

    }

    @Override
    public void onContentResult(int result) {

        // Cancelling the timer first keeps a later timeout from replacing the code chosen here.
        cancelTimer();
        if (LogFacade.isLoggable("BackgroundDynamicBranding", 3)) {
            LogFacade.debug("BackgroundDynamicBranding",
                    "onPrimaryDynamicBrandingFinish result: " + result);
        }
        // 0 maps to SUCCESS and launches the post-branding state; 1, 2 and 4 to 7 map to
        // ERROR_INVALID_DATA, 3 to ERROR_FATAL, and any other value to ERROR_NETWORK. Each
        // non-zero case first overwrites the pending activation data with an empty string.
        switch (result) {
            case 0:
                resultCode = BackgroundRegistrationError.ResultCode.SUCCESS;
                BackgroundPostBrandingState.launch(appContext);
                break;
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
                RegistrationStorage.getInstance(appContext).setPendingActivationData("");
                resultCode = BackgroundRegistrationError.ResultCode.ERROR_INVALID_DATA;
                break;
            case 3:
                RegistrationStorage.getInstance(appContext).setPendingActivationData("");
                resultCode = BackgroundRegistrationError.ResultCode.ERROR_FATAL;
                break;
            default:
                RegistrationStorage.getInstance(appContext).setPendingActivationData("");
                resultCode = BackgroundRegistrationError.ResultCode.ERROR_NETWORK;
                break;

        }
        notifyBrandingDone();
    }

    @Override
    public void onSecondaryResult(int result) {

        if (LogFacade.isLoggable("BackgroundDynamicBranding", 3)) {
            LogFacade.debug("BackgroundDynamicBranding",
                    "onSecondaryDynamicBrandingFinish result: " + result);
        }
        // Forwards the secondary result to ActivationManager; it neither sets resultCode nor wakes
        // the waiting thread.
        ActivationManager.getInstance(appContext).onBrandingFinished(result);
    }

    @Override
    public void onBrandingStarted() {
    }

}
