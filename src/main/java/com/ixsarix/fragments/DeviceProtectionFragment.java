/*
 * Drives the status tile for the device protection feature. refreshStatus computes a risk level
 * and an HTML summary from buddy, GPS, device admin and SIM-tracking checks and passes them to the
 * base status fragment. From onStart until onStop it listens to GPS status, the
 * allowed-location-providers secure setting, the device manager and buddy content URIs, and the
 * user_registered key of the user provider storage, and each such change calls refreshStatus. A
 * click opens the feature for registered users or starts activation otherwise, and every click
 * also sends a find-device report carrying the current risk colour. onResume can also resend
 * activation when activation state is 2 and three permissions are granted.
 */
package com.ixsarix.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;
import com.zenrivio.activation.ActivationManager;
import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.property.UserProperties;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.core.services.SMSAndConnectionService;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.StorageHelper;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.managers.DeviceManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringUtils;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Device Protection status entry. Shows a summary and risk level built from
 * the buddy, GPS, device admin and SIM tracking states.
 */
public class DeviceProtectionFragment extends StatusFeatureFragment implements 
			GpsStatus.Listener {
	private static final String TAG = "DeviceProtectionFragment";
	/**
	 * Set in onInitialize; when it is null, GPS counts as off and GPS listeners are skipped.
	 */
	private LocationManager locationManager;
	/**
	 * Only the user_registered key triggers a refresh, posted to the UI thread; refreshStatus then
	 * reads the activity again itself.
	 */
	private Storage.Listener providerListener = new Storage.Listener() {
		@Override
		public void onChanged(Storage storage, String key) {
			if (TextUtils.equals(key, "user_registered")) {
				final Activity activity = getActivity();
				if(activity != null) {
					activity.runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                        refreshStatus();
	                    }
	                });
				}
			}
		}
	};
	
	/**
	 * Runs on the background executor's handler, so refreshStatus is the one that moves work to
	 * the UI thread; the same observer instance is registered for up to three URIs.
	 */
	private final ContentObserver settingsObserver = new ContentObserver(BackgroundExecutor.getHandler()) {
		@Override
		public void onChange(boolean selfChange) {
			refreshStatus();
		}
	};
	
	/**
	 * Three outcomes: when active, the full status is computed on the UI thread; when inactive and
	 * unregistered, an activate-now reminder is shown; when inactive but registered, the
	 * superclass gets a false visibility update.
	 */
	private void refreshStatus() {
		final Activity activity = getActivity();
		if (activity != null) {
			if (isActive()) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The activity is read again because the fragment can detach between
						// posting and running.
						Activity activity = getActivity();
						if (activity != null) {
							// Starts as safe; each later failing check sets Reminding and
							// overwrites summary, so the last failing check decides the text
							// shown.
							RiskLevel	riskLevel = RiskLevel.Safe;
							String		summary = null;
							int			color = R.color.text_safe;
							
							// check whether the location or SIM tracking feature is enabled
							if (WSFeatureConfig.ETrack_Location.isEnabled(activity)
					                || WSFeatureConfig.ETrack_SIM.isEnabled(activity)) {
								AppConfigStore	config = AppConfigStore.initBuddyUri(activity);
								boolean			isTablet = config.isTablet();
								boolean			isBuddyComplete = StorageHelper.isBuddyComplete(activity);
								
								// only if not a tablet and not have buddy numbers
								if (!isTablet && !isBuddyComplete) {
									String stateText = null;
									int    buddyCount = config.getBuddyCount();
									
									// A count of zero or less is a reminder with the plural
									// suffix; 1 uses the singular suffix and larger counts the
									// plural, both safe. For example, count 0 gives Reminding with
									// the reminder colour, count 3 gives Safe with the safe
									// colour.
									if (buddyCount <= 0) {
										riskLevel = RiskLevel.Reminding;
										color = R.color.text_reminder;
										stateText = StringUtils.formatTemplate(
								    			activity.getString(R.string.ws_dp_state_buddy),
								    			new String[]{String.valueOf(buddyCount), 
								    				activity.getString(R.string.ws_dp_state_buddy_more)});
							    		// The mask drops the alpha byte so %06X prints exactly six
							    		// RGB hex digits; for example 0xFF4CAF50 becomes 4CAF50.
							    		summary =
							    			String.format("<font color=\"#%06X\">%s</font>", activity.getResources().getColor(color)&0xffffff, stateText);
									}
									else if (buddyCount == 1) {
										riskLevel = RiskLevel.Safe;
										color = R.color.text_safe;
										stateText = StringUtils.formatTemplate(
								    			activity.getString(R.string.ws_dp_state_buddy),
								    			new String[]{String.valueOf(buddyCount), 
								    				activity.getString(R.string.ws_dp_state_buddy_one)});
							    		summary =
							    			String.format("<font color=\"#%06X\">%s</font>", activity.getResources().getColor(color)&0xffffff, stateText);
									}
									else {
										riskLevel = RiskLevel.Safe;
										color = R.color.text_safe;
										stateText = StringUtils.formatTemplate(
								    			activity.getString(R.string.ws_dp_state_buddy),
								    			new String[]{String.valueOf(buddyCount), 
								    				activity.getString(R.string.ws_dp_state_buddy_more)});
							    		summary =
							    			String.format("<font color=\"#%06X\">%s</font>", activity.getResources().getColor(color)&0xffffff, stateText);
									}
								}
							}
							
							// If Locate feature is enabled and the device is a phone, check if GPS is on
	                		if (WSFeatureConfig.ETrack_Location.isEnabled(activity)) {
								// GPS is checked only on telephony-capable devices; GPS off
								// overrides any buddy result, while GPS on replaces the summary
								// only when nothing has raised a reminder yet.
								if (CommonPhoneUtils.isTelephonyCapable(activity)) {
									if (!isGpsEnabled()) {
										// we have a problem if GPS is off
										riskLevel = RiskLevel.Reminding;
										color = R.color.text_reminder;
										summary =
											String.format("<font>%s</font><font color=\"#%06X\">%s</font>" ,
													activity.getString(R.string.ws_dp_state_gps_prefix),
													activity.getResources().getColor(color)&0xffffff,
													activity.getString(R.string.state_off));
									} else if (riskLevel == RiskLevel.Safe) {
										summary = 
							                String.format("<font>%s</font><font color=\"#%06X\">%s</font>",
							                        activity.getString(R.string.ws_dp_state_gps_prefix),
							                        activity.getResources().getColor(color)&0xffffff,
							                        activity.getString(R.string.state_on));
									}
								}
	                		}
							
	                		// Set when the admin check fails, which skips the SIM-tracking check
	                		// below so the admin-off text remains the summary.
	                		boolean isAdminAutoOn = false;
	                		// If Lock feature is enabled, check if Uninstall protection or Admin account is active
	        				if (WSFeatureConfig.ELock_Device.isEnabled(activity)) {
	                			int	strId;
	                			// Only the label differs between the two branches; the
	                			// admin-active check that follows is the same.
	                			if (ConfigManager.getInstance(activity).isOldDeviceAdministrator()) {
	                				strId = R.string.ws_dp_state_deviceadmin_prefix;
	                			}
	                			else {
	                				strId = R.string.ws_dp_state_uninstall_protection_prefix;
	                			}
	                			// The admin check runs only when getOsVersion reports at least 8
	                			// and isNotAmazonDevice is true; otherwise the lock feature leaves
	                			// risk and summary unchanged.
	                			if (CommonPhoneUtils.getOsVersion(activity) >= 8 && ConfigManager.getInstance(activity).isNotAmazonDevice()) {
		            				if (!DeviceManager.getInstance((Context) activity).isAdminActive()) {
		            					riskLevel = RiskLevel.Reminding;
		            					color = R.color.text_reminder;
		            					summary =
		            						String.format("<font>%s</font><font color=\"#%06X\">%s</font>" ,
														activity.getString(strId),
														activity.getResources().getColor(color)&0xffffff,
														activity.getString(R.string.state_off));
		            					isAdminAutoOn = true; // either uninstall protection or device admin is off, so flow control will change.
		            				} else if (riskLevel == RiskLevel.Safe) {
		            					summary = 
			        		                String.format("<font>%s</font><font color=\"#%06X\">%s</font>",
			        		                		activity.getString(strId),
			        		                		activity.getResources().getColor(color)&0xffffff,
			        		                		activity.getString(R.string.state_on));
		            				}
	                			}
	                		}
	        				
	        				// If SIM tracking is enabled, check SMS approval and the SEND_SMS permission
	        				if (WSFeatureConfig.ETrack_SIM.isEnabled(activity) && !isAdminAutoOn) {
	        					AppConfigStore uriBuddy = AppConfigStore.initBuddyUri(activity);
	                			// Either missing user approval of SMS or a missing SEND_SMS grant
	                			// turns the tile to a reminder.
	                			if(!uriBuddy.isSmsApprovedByUser() || 
	                                    !PermissionUtils.hasPermission(getActivity(), Manifest.permission.SEND_SMS)){
	                                riskLevel = RiskLevel.Reminding;
	                                color = R.color.text_reminder;
	                                summary =
	                                    String.format("<font>%s</font><font color=\"#%06X\">%s</font>",
	                                            activity.getString(R.string.ws_main_dp_state_track_sim_prefix),
	                                            activity.getResources().getColor(color)&0xffffff,
	                                            activity.getString(R.string.state_off));
	                			} else if (riskLevel == RiskLevel.Safe && 
	                					!WSFeatureConfig.ELock_Device.isEnabled(activity)) {
		        					// The SIM on-text is used only when locking is disabled, so it
		        					// never replaces the lock's on-text.
		        					summary = String.format("<font>%s</font><font color=\"#%06X\">%s</font>",
		        							activity.getString(R.string.ws_main_dp_state_track_sim_prefix),
		        							activity.getResources().getColor(color)&0xffffff, activity.getString(R.string.state_on));
	        					
	        					}
		        			}
	        				
	        				// A null summary and a hidden summary both clear the text; the risk
	        				// level is still applied below.
	        				if (summary == null) {
	        					setSummary((CharSequence) null);
	        				} else {
	        					if (isSummaryHidden()) {
	        						setSummary((CharSequence) null);
	        					} else {
	        						setSummary(Html.fromHtml(summary));
	        					}
	        				}
	        				
	        				setRiskLevel(riskLevel);
						}
					}
				});
			} else if(!UserProperties.getBoolean4(activity, "user_registered")) { 
				// Unregistered users whose tile is inactive see the activate-now prompt in the
				// reminder colour.
				setSummary(Html.fromHtml(String.format("<font color=\"#%06X\">%s</font>",
						activity.getResources().getColor(R.color.text_reminder) & 0xffffff,
						activity.getString(R.string.activate_now))));
				setRiskLevel(RiskLevel.Reminding);
			} else {
			    // For a registered but inactive tile, the superclass handles the inactive state
			    // directly instead of this class's override.
			    super.onVisibilityUpdate(false);
			}
		}
	}
	
    /**
     * False on non-telephony devices or without a location manager, so those devices never show
     * GPS as on.
     */
    private boolean isGpsEnabled() {
    	return CommonPhoneUtils.isTelephonyCapable(getActivity()) &&
    	    locationManager != null &&
    	    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * All three grants must be present before onResume resends activation and starts the SIM-state
     * service.
     */
    private boolean hasRequiredPermissions(Context context) {
        String permissions[] = {
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS
        };

        return PermissionUtils.hasAllPermissions(context, permissions);
    }
    
   /**
    * Sends one event report when the report sink is available; the colour field maps Safe to
    * Green, Risk to Red and Reminding to Orange, and is left out for any other level.
    */
   private void reportFindDeviceEvent(){
       Context context = null;
       
       Activity activity = getActivity();
       if(activity != null){
           context = activity.getApplicationContext();
       }
       
       if(context != null){
           ReportSink reportManager = new ReportManagerDelegate(context);
           if(reportManager.isAvailable()){
               Report report = ReportBuilder.createReport("event");
                report.putField("event", "application_menu_find_device");
                report.putField("category", "Application");
                report.putField("action", "Menu - Find Device");
                report.putField("feature", "General");
                report.putField("screen", "Application - Main Screen");
                report.putField("interactive", "true");
                report.putField("userInitiated", "true");
                
                // Uses the level set by the most recent refreshStatus, not a fresh computation.
                RiskLevel riskLevel = getRiskLevel();
                if(riskLevel == RiskLevel.Safe){
                    //Green state
                    report.putField("&cd11", "Green");
                }
                else if(riskLevel == RiskLevel.Risk){
                    //RED State
                    report.putField("&cd11", "Red");
                }
                else if(riskLevel == RiskLevel.Reminding){
                    //Orange state
                    report.putField("&cd11", "Orange");
                }
         
                reportManager.report(report);
           }

       }
    }
    
    @Override
    protected void onInitialize(final Context context) {
        super.onInitialize(context);

        // Obtained once here; isGpsEnabled and the GPS listener registration depend on it.
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        
        title = context.getString(R.string.feature_dp_mainpage);
        watermark = R.drawable.ic_dp_watermark;
        missingTitle = context.getText(R.string.ws_missing_device_title);

        fragmentClassName = "com.ixsarix.fragments.MissingDeviceFragment";
    }

    @Override
    protected void onVisibilityUpdate(boolean active) {
        super.onVisibilityUpdate(active);
        // Every visibility change recomputes status so the tile matches the new active state.
        refreshStatus();
    }
    
    @Override
    public void onEnableChanged(boolean enabled) {
        super.onEnableChanged(enabled);
        // Enabling or disabling the feature recomputes status for the same reason.
        refreshStatus();
    }
    @Override
    public void onClick(View v) {
        if (UserProperties.getBoolean4(getActivity(), "user_registered")){
            super.onClick(v);
        } else {
            // Unregistered users go to activation with trigger id 1 and a follow-up action, both
            // stored in activationArgs for the base class.
            Bundle activationArgs = new Bundle();
            activationArgs.putInt("trigger_id", 1);
            activationArgs.putString("action_after_activation",
                    "mcafee.intent.action.main.lock");
            this.activationArgs = activationArgs;
            startActivationActivity(QuaveVexIntents.ACTIVATE_PHONE.toString());
        }
        // The report is sent on every click, whether or not the user is registered.
        reportFindDeviceEvent();
    }

	@Override
	public void onGpsStatusChanged(int event) {
		// Only started, stopped and first-fix events refresh the tile; other GPS events are
		// ignored.
		switch (event) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
			case GpsStatus.GPS_EVENT_STARTED:
			case GpsStatus.GPS_EVENT_STOPPED:
				refreshStatus();
				break;
		}
	}
	
    @Override
    public void onResume() {
        super.onResume();
        // With activation state 2 and all three permissions granted, activation is resent and
        // SMSAndConnectionService is started with the SIM-state-changed action.
        if(StateManager.getInstance(getContext()).getActivationUuState() == 2 && hasRequiredPermissions(getContext())) { 
            ActivationManager.getInstance(getContext()).sendActivationToServer(false);
            getContext().startService(QuaveVexIntents.ACTION_SIM_STATE_CHANGED.createIntent(getContext())
                    .setClass(getContext(), SMSAndConnectionService.class)); 
        }
        if(locationManager != null) {
			try {
				// Registration can throw SecurityException when location permission is missing; it
				// is logged and the tile then gets no GPS events.
				locationManager.addGpsStatusListener(this);
			} catch (SecurityException e) {
				LogFacade.info(TAG, "", e);
			}
		}
    }
	
    @Override
    public void onStart() {
    	super.onStart();

    	if(locationManager != null) {
			try {
				locationManager.addGpsStatusListener(this);
			} catch (SecurityException e) {
				LogFacade.info(TAG, "", e);
			}
		}

		Activity activity = getActivity();
		// Each observer and listener registered in onStart is removed in onStop, so updates arrive
		// only while the fragment is started.
		activity.getContentResolver()
        		.registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), 
        				false, settingsObserver);
		// The device manager URI is observed only from OS version 8, and the buddy URI below only
		// on non-tablets; onStop repeats the same conditions.
		if (CommonPhoneUtils.getOsVersion(activity) >= 8) {
			activity.getContentResolver().
			registerContentObserver(DeviceManager.getInstance((Context) activity).getContentUri(), true, settingsObserver);
		}
		if (!AppConfigStore.initBuddyUri(activity).isTablet()) {
			activity.getContentResolver().
			registerContentObserver(AppConfigStore.initBuddyUri(activity).getContentUri(), true, settingsObserver);
		}
		// The storage item may be absent, in which case user_registered changes are not observed.
		Storage storage = (Storage) new StorageManagerDelegate(getActivity()).getItem("provider.user");
        if(storage != null) {
            storage.addListener(providerListener);
        }
		// The initial refresh makes the tile correct before any change event arrives.
		refreshStatus();
    } 
    
    @Override
    public void onStop() {
    	super.onStop();
    	
    	if(locationManager != null) {
    		locationManager.removeGpsStatusListener(this);
    	}
    	Activity activity = getActivity();
    	// unregisterContentObserver removes the observer from every URI it was registered for.
    	activity.getContentResolver().unregisterContentObserver(settingsObserver);
		if (CommonPhoneUtils.getOsVersion(activity) >= 8) {
			activity.getContentResolver().unregisterContentObserver(settingsObserver);
		}
		if (!AppConfigStore.initBuddyUri(activity).isTablet()) {
			activity.getContentResolver().unregisterContentObserver(settingsObserver);
		}
        // Removes the same listener added in onStart, when the storage item exists.
        Storage storage = (Storage) new StorageManagerDelegate(getActivity()).getItem("provider.user");
        if(storage != null) {
        	storage.removeListener(providerListener);
        }
    }
}
