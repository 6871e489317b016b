/*
 * Shows a security-report entry for the lost-device feature: a GPS on/off status line and a detail
 * line with the last tracked location time. Tapping the entry opens the lock screen.
 * refreshLocationStatus is the one render path. It is triggered from onViewCreated, onStart, GPS
 * status events, changes to the allowed-location-providers setting and changes to the
 * TrackLocationLastTime preference. Without telephony, onViewCreated hides the entry and never
 * sets locationManager or prefs, so the null checks in the lifecycle methods skip those listeners.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.fragment.toolkit.SecurityReportEntryFragment;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.property.UserProperties;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DateUtils;

public class MissingDeviceReportFragment extends SecurityReportEntryFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, GpsStatus.Listener {
    private static final String LOG_TAG = "MissingDeviceReportFragment";
    /**
     * The app config preferences file; set in onViewCreated only on telephony-capable devices,
     * otherwise null.
     */
    private SharedPreferences prefs;
    private LocationManager locationManager;
    /**
     * Runs on a BackgroundExecutor handler; refreshLocationStatus moves the view work to the UI
     * thread.
     */
    private final ContentObserver locationObserver = new ContentObserver(BackgroundExecutor.getHandler()) {
        @Override
        public void onChange(boolean selfChange) {
            refreshLocationStatus();
        }
    };

    /**
     * Reports off whenever the device lacks telephony or locationManager was never set, whatever
     * the GPS provider state.
     */
    private boolean isGpsActive() {
        return CommonPhoneUtils.isTelephonyCapable(getActivity()) && locationManager != null
                && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    
    /**
     * Returns null when no location was tracked (time 0), which clears the detail line; otherwise
     * an HTML prefix plus the date and time in the safe colour, masked to RGB for the font tag.
     */
    private String getLastTrackLocationText(Context c) {
    	String text = null;
        // Last Location
        long lastLocationTime = AppConfigStore.initBuddyUri(c).getTrackLocationLastTime();
        if (lastLocationTime != 0) {
            String sTime = DateUtils.formatDateAndTime(c, lastLocationTime);
            text = String.format("<font>%s</font><font color=\"#%06X\">%s</font>",
            		getActivity().getString(ResourceIds.string.ws_dp_report_lastlocation_prefix),
                    (getActivity().getResources().getColor(ResourceIds.color.text_safe) & 0x00FFFFFF), sTime);
        }
        
        // Guarded so the debug message is only built when it would be logged.
        if (LogFacade.isLoggable(LOG_TAG, 3)) {
            LogFacade.debug(LOG_TAG, "getLastTrackLocationTime "+" time: " + text);
        }
        
        return text;
        
    }
    
    private void refreshLocationStatus() {
        final Activity activity = getActivity();
        if (activity != null) {
        	activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                // Re-read inside the runnable, because the fragment can detach between posting
	                // and running.
	                Context c = getActivity();
			if (c == null || !isReady())
				return;
	                int id = ResourceIds.string.state_on;
	                if (!isGpsActive()) {
	                    id = ResourceIds.string.state_off;
	                }
	
	                // Status is the GPS prefix followed by the on or off string.
	                String result = c.getString(ResourceIds.string.ws_dp_report_gps_prefix) + c.getString(id);
	
	                setStatusText(result);
	
	                String text = getLastTrackLocationText(c);
	                
	                if (text == null) {
	                	setDetailText((CharSequence)text);
	                } else {
		                setDetailText(Html.fromHtml(text));
	                }
	            }
	        });
            refreshView();
        }
    }

    @Override
    public boolean performAction() {
        final Activity activity = getActivity();
        if (activity != null) {
            // Opens the lock screen by its intent action, reusing it if already on top; returns
            // true even when detached.
            Intent i = new Intent("mcafee.intent.action.main.lock");
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(i);
        }
        return true;
    }

    @Override
    public void updateState() {
        // Disabled for unregistered users; registered users get the base update.
        if (UserProperties.getBoolean4(getActivity(), "user_registered")) {
            super.updateState();
        } else
            setDisabled(true);
    }

    @Override
    public void onGpsStatusChanged(int event) {
        boolean bRefresh = true;
        // Only start, stop and first-fix events change what is shown; other events, such as
        // satellite status updates, are ignored.
        switch (event) {
        case GpsStatus.GPS_EVENT_STARTED:
        case GpsStatus.GPS_EVENT_STOPPED:
        case GpsStatus.GPS_EVENT_FIRST_FIX:
            bRefresh = true;
            break;
        default:
            bRefresh = false;
        }
        if (bRefresh) {
            LogFacade.debug(LOG_TAG, "onGpsStatusChanged ");
            refreshLocationStatus();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (locationManager!=null) {
           // A SecurityException, as thrown when location permission is missing, is logged and
           // ignored.
           try {
            locationManager.addGpsStatusListener(this);
           }
           catch (SecurityException ex)
           {
               LogFacade.info(LOG_TAG, "", ex);
           }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Only the last-tracked-time key affects the detail line.
        if ("TrackLocationLastTime".equals(key)) {
            if (LogFacade.isLoggable(LOG_TAG, 3)) {
                LogFacade.debug(LOG_TAG, "onSharedPreferenceChanged "+" key: " + key);
            }
            refreshLocationStatus();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
        
        if (locationManager!=null) {
            try{
             locationManager.addGpsStatusListener(this);
            }
            catch (SecurityException ex) {
                LogFacade.info(LOG_TAG, "", ex);
            }
         }
        
        Activity activity = getActivity();
        // Watches only this exact setting URI (descendants off), so toggling location providers
        // updates the GPS status.
        activity.getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED),
                false, locationObserver);
        refreshLocationStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        
        if (locationManager!=null) {
            // Undoes onStart's listener; the content observer is removed unconditionally because
            // onStart always registers it.
            locationManager.removeGpsStatusListener(this);
         }
        
        Activity activity = getActivity();
        activity.getContentResolver().unregisterContentObserver(locationObserver);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Without telephony the entry is hidden and no listeners are set up.
        if (!CommonPhoneUtils.isTelephonyCapable(getActivity())) {
            setEntryVisibility(View.GONE);
        } else {
            locationManager = (LocationManager) getActivity().getSystemService(
                    Context.LOCATION_SERVICE);
            prefs = getActivity().getSharedPreferences("QuaveVexAppConfig", Context.MODE_PRIVATE);
            
            // The next arrow is hidden if the layout has one.
            ImageView imageNext = (ImageView)v.findViewById(ResourceIds.id.next) ;
            if(imageNext != null) {
                imageNext.setVisibility(View.GONE);
            }
            refreshLocationStatus();
        }
        
    }
}
