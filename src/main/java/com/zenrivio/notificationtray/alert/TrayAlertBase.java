/*
 * Base for tray alerts that decide whether to show or hide themselves from a license check and
 * re-evaluate that decision off the calling thread. start registers for locale changes and, unless
 * the alert was dismissed earlier, schedules an update. scheduleUpdate runs update on
 * BackgroundExecutor while holding this instance's lock, so updates for one alert never overlap.
 * update combines the subclass hooks checkLicense, tryShow and shouldHide and records the outcome
 * in active, onEvent marks the alert dismissed, and stop unregisters and hides an active alert.
 */
package com.zenrivio.notificationtray.alert;

import android.content.Context;
import android.content.res.Resources;

import com.intel.android.concurrent.BackgroundExecutor;
import com.zenrivio.notificationtray.NotificationStore;
import com.zenrivio.utils.LocaleChangeObserver;
import com.zenrivio.utils.LocaleChangedManager;

import java.lang.ref.WeakReference;

public abstract class TrayAlertBase implements AlertEventListener, LocaleChangeObserver {

	protected final Context appContext;
	protected WeakReference<AlertEventListener> selfRef;
	protected boolean active = false;
	protected int notificationId = -1;
	protected boolean dismissed = false;


	/**
	 * The notificationId argument is first tried as an integer resource id; if no such resource
	 * exists the raw value is kept as the id.
	 */
	public TrayAlertBase(Context context, int notificationId) {
		appContext = context.getApplicationContext();

		selfRef = new WeakReference<AlertEventListener>(this);
		try {
			notificationId = appContext.getResources().getInteger(notificationId);
		}
		catch (Resources.NotFoundException ex) {
			// not a resource id, the value itself is used
		}

		this.notificationId = notificationId;

		// The dismissed state is read back from NotificationStore, so an alert dismissed earlier
		// stays suppressed after it is recreated.
		dismissed = NotificationStore.getInstance(context).isDismissed(notificationId);
	}

    protected abstract boolean tryShow(boolean updateAllowed);
    
    protected abstract boolean checkLicense();

    protected abstract boolean shouldHide();

    @Override
    public void onEvent(int alertId, int notificationId) {
        if (alertId == 0) {
            if (this.notificationId == notificationId) {
                active = false;
                dismissed = true;
            }
        }
    }

    /**
     * On a locale change a shown alert is hidden first, which clears active so the licensed branch
     * calls tryShow again in the new locale. With no license, an active alert is marked inactive
     * only if shouldHide reports it was hidden.
     */
    private void update(boolean localeChanged, boolean updateAllowed) {
        if (localeChanged && active) {
            active = !shouldHide();
        }

        if (checkLicense()) {
            if (!active) {
                active = tryShow(updateAllowed);
            }
        }
        else {
            if (active) {
                if (shouldHide()) {
                    active = false;
                }
            }
        }
    }

    protected void scheduleUpdate(final boolean localeChanged, final boolean updateAllowed) {
    	BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (TrayAlertBase.this) {
                    update(localeChanged, updateAllowed);
                }
            }
        });
    }

    protected void registerListener() {
        LocaleChangedManager localeObserver = LocaleChangedManager.getInstance(appContext);
        localeObserver.addObserver(this);
    }

    protected void unregisterListener() {
        LocaleChangedManager localeObserver = LocaleChangedManager.getInstance(appContext);
        localeObserver.removeObserver(this);
    }

    public void start() {
        registerListener();

        if (!dismissed) {
            scheduleUpdate(false, true);
        }
    }

    /**
     * Stopping on finalization unregisters this alert from the observers even if stop was never
     * called.
     */
    @Override
    protected void finalize() throws Throwable {
        stop();
        super.finalize();
    }

    public void stop() {
        unregisterListener();

        if (active) {
            if (shouldHide()) {
                active = false;
            }
        }
    }

    @Override
    public void onLocaleChanged() {
        scheduleUpdate(true, true);
    }
}
