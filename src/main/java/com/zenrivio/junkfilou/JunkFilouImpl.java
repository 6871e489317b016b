/*
 * Service registered under the name the delegate looks up, holding one optional JunkFilouService
 * backend and a list of state listeners. The backend is attached through addChild, started by
 * initialize3, refreshed on low memory and stopped by reset. Each query calls checkInitialized and
 * then returns the backend's answer unchanged, or false, 0 or 0L when no backend is attached.
 * notifyListeners calls every listener's onStateChanged on the calling thread, and
 * notifyListenersAsync hands the same work to BackgroundExecutor.
 */
package com.zenrivio.junkfilou;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.util.SnapshotList;
import com.intel.android.inflate.Inflater;
import com.intel.android.logging.LogFacade;
import com.intel.android.service.BaseService;

/**
 * {@code JunkFilouImpl} is the service implementation of {@link JunkFilouApi}.
 * Listeners that have attached themselves by calling
 * {@link #addListener(JunkFilouListener)} are notified about state changes.
 */
public class JunkFilouImpl extends BaseService implements Inflater.Callback<Object>, JunkFilouApi {
    private static final String TAG = "JunkFilouImpl";

    /**
     * At most one JunkFilouService can be attached, through addChild. Until one is attached,
     * queries answer false, 0 or 0L.
     */
    private JunkFilouService service = null;
    /**
     * Notification walks a snapshot of this list, not the live list.
     */
    private final SnapshotList<JunkFilouListener> listeners = new SnapshotList<JunkFilouListener>();

    public JunkFilouImpl(final Context context) {
        this(context, null);
    }

    /**
     * attrs is accepted and ignored.
     */
    public JunkFilouImpl(final Context context, final AttributeSet attrs) {
        super(context);
    }

    @Override
    public void onLowMemory() {
        if (service != null) {
            service.refresh();
        }

    }

    @Override
    public void initialize3() {
        if (service != null) {
            // Starts the backend before the base initialization step; with no backend attached,
            // only super.initialize3 runs.
            service.start();
        }
        super.initialize3();
    }

    @Override
    public String getName2() {
        return "mfe.mls";
    }

    @Override
    public void addListener(final JunkFilouListener listener) {
        listeners.add(listener);
    }

    @Override
    public void addChild(final Object object) {
        // Only the first JunkFilouService is kept; a second one throws IllegalStateException, and
        // any other object is ignored, with a warning logged only when WARN is loggable.
        if (object instanceof JunkFilouService) {
            if (service != null) {
                throw new IllegalStateException("A Service has already been added");
            } else {
                service = (JunkFilouService) object;
            }
        } else {
            if (LogFacade.isLoggable(TAG, Log.WARN)) {
                LogFacade.warn(TAG, "addItem() doens't support " + object.getClass());
            }
        }

    }

    @Override
    public void onInflateFinished() {
    }

    @Override
    public boolean isFeatureEnabled2(final String feature) {
        checkInitialized();
        return service != null ? service.isFeatureEnabled(feature) : false;
    }

    @Override
    public void removeListener(final JunkFilouListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean isFeatureVisible2(final String feature) {
        checkInitialized();
        return service != null ? service.isFeatureVisible(feature) : false;
    }

    @Override
    public boolean isFeaturePremium2(final String feature) {
        checkInitialized();
        return service != null ? service.isFeaturePremium(feature) : false;
    }

    @Override
    public int getSubscriptionType2() {
        checkInitialized();
        return service != null ? service.getSubscriptionType() : 0;
    }

    @Override
    public int getPreviousSubscriptionType2() {
        checkInitialized();
        return service != null ? service.getPreviousSubscriptionType() : 0;
    }

    @Override
    public long getSubscriptionExpiryTime2() {
        checkInitialized();
        return service != null ? service.getSubscriptionExpiryTime() : 0L;
    }

    @Override
    public void notifyListeners() {
        // Listeners run one after another on the calling thread, so a slow onStateChanged delays
        // the rest; views that touch the UI must post their work, as AbsFeatureIconView does.
        for (final JunkFilouListener listener : listeners.getSnapshot()) {
            listener.onStateChanged();
        }
    }

    @Override
    public void notifyListenersAsync() {
        BackgroundExecutor.submit(new Runnable() {
            @Override
            public void run() {
                notifyListeners();
            }
        });
    }

    @Override
    public void reset() {
        // The service field is not cleared, so a later initialize3 calls start on the same backend
        // again.
        if (null != service) {
            service.stop();
        }

    }
}
