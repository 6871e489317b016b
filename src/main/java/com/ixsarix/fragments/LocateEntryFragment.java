/*
 * Presents the locate-device feature entry and its instruction dialog. A tap either opens dialog
 * id 1 or starts the disabled action, and each preparation of that dialog files a screen report.
 * The dialog is an inflated layout whose step texts get bold spans, and its first step carries a
 * link to an account URL read from configuration. initializeAttrs sets hideTrackSection, which
 * onCreateDialog reads to drop the track section, so attributes must be initialized before the
 * dialog is built. The plain-text command block is shown or removed according to a feature config
 * flag.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.intel.android.logging.LogFacade;
import com.zenrivio.app.AppAlertDialog;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.dataStorage.WSStateManager;
import com.ixsarix.utils.ProvisionedLinkSpan;
import com.ixsarix.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;

public class LocateEntryFragment extends FeatureFragment {

	/**
	 * Set only in initializeAttrs and read only in onCreateDialog; nothing in this class resets it
	 * to false once set.
	 */
	private boolean hideTrackSection = false;
	
	@Override
    protected void initializeAttrs(Context ctx) {
		super.initializeAttrs(ctx);
        featureName = ctx.getString(R.string.feature_track);
        iconId = R.drawable.ws_locate_device;
        disabledIconId = R.drawable.ws_locate_device_disabled;
        titleText = ctx.getText(R.string.ws_locate_entry_title);
        permissionsRequired = true;
        
        // The config lookup uses the application context. When SMS commands are disallowed, the
        // flag makes the dialog hide its whole track section.
        ConfigManager conf = ConfigManager.getInstance(ctx.getApplicationContext());
        if(!conf.isAllowSmsCommands())
        	hideTrackSection = true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
    	super.onPrepareDialog(id, dlg);
    	
    	// Id 1 is the locate instruction dialog. The report is filed each time the base class
    	// prepares it, not only when it is first created.
    	if(1 == id)
    		reportFindDeviceLocate(getActivity());
    }
    
    @Override
	public boolean onAction() {
		// Returns true on both paths, so the tap always counts as handled even when only the
		// disabled action runs.
		if (isFeatureEnabled()) {
			showDialog(1);
		} else {
			startAction(disabledAction);
		}
		return true;
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;

        if(1 == id) {
        	Activity parent = getActivity();
        	// The application name fills the templates of step 1, both the full text and the link
        	// label.
        	String appName = WSStateManager.getInstance(parent).getApplicationName();
        	
            LayoutInflater factory = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent because the view becomes the dialog's content through
            // builder.setView below.
            android.view.View v = factory.inflate(R.layout.ws_locate_device, null);
            v.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            
            //Step 1
            TextView tv = (TextView)v.findViewById(R.id.ws_locate_header_id1);
            StringUtils.setTextWithBoldSpans(tv, getString(R.string.ws_locate_header_1));
            
            TextView tvStep1Id = (TextView)v.findViewById(R.id.ws_locate_step_1_id);
           
            // This is the full step text with appName substituted. siteName below is the link
            // label.
            String siteAppName = StringUtils.formatTemplate(getString(R.string.ws_locate_info_step_1), new String[] { appName });
            String accountURL;
            try {
                // Reads the server login URL from configuration. If that entry has to be read by a
                // config-specific method, UseConfigSpecificMethod is thrown; the exception is
                // logged at info level and a fixed fallback URL is used.
                accountURL = ConfigManager.getInstance(parent.getApplicationContext())
                    .getSpecificConfigValue(ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();
            }
            catch(UseConfigSpecificMethod e){
                LogFacade.info("LocateEntryFragment", "onCreateDialog:", e);
                accountURL = "https://home.zenrivio.com";
            }
            String siteName = StringUtils.formatTemplate(getString(R.string.ws_locate_info_step_1_link), new String[]{appName});
            ProvisionedLinkSpan provLinkSpan = new ProvisionedLinkSpan(getActivity());
            SpannableStringBuilder strSpanBuilder = new SpannableStringBuilder(siteAppName);
            // The span builder is passed to linkify with the label, the full text and the URL, and
            // is then set as the view's text, so any spans linkify adds end up displayed.
            provLinkSpan.linkify(tvStep1Id, siteName, siteAppName, accountURL, strSpanBuilder);
            tvStep1Id.setText(strSpanBuilder);
            
            //**************************************************************************************************
            //Step 2
            TextView tvStep2 = (TextView)v.findViewById(R.id.ws_locate_step_2_id);
            String smsLooseStr = getString(R.string.ws_locate_info_step_2);
            StringUtils.setTextWithBoldSpans(tvStep2, smsLooseStr);
            
            //Step 3
            TextView tvStep3 = (TextView)v.findViewById(R.id.ws_locate_step_3_id);
            String webLooseStr = getString(R.string.ws_locate_info_step_3);
            StringUtils.setTextWithBoldSpans(tvStep3, webLooseStr);
            
            //Step 4
            TextView tvStep4 = (TextView)v.findViewById(R.id.ws_locate_step_4_id);
            String tmLooseStr = getString(R.string.ws_locate_info_step_4);
            StringUtils.setTextWithBoldSpans(tvStep4, tmLooseStr);
            
            TextView tvStep5 = (TextView)v.findViewById(R.id.ws_locate_step_5_id);
            StringUtils.setTextWithBoldSpans(tvStep5, getString(R.string.ws_locate_info_step_5));
            
            //**************************************************************************************************
            TextView tvTMHeader = (TextView)v.findViewById(R.id.ws_locate_tm_header_1_id);
            StringUtils.setTextWithBoldSpans(tvTMHeader, getString(R.string.ws_locate_header_2));
            
            //Step 1
            TextView tvTMStep1 = (TextView)v.findViewById(R.id.ws_locate_tm_step_1_id);
            StringUtils.setTextWithBoldSpans(tvTMStep1, getString(R.string.ws_locate_info_step_2_1));

            //Step 2
            TextView tvTMStep2 = (TextView)v.findViewById(R.id.ws_locate_tm_step_2_id);
            // When plain-text commands are disabled, the header and both steps are set to GONE, so
            // they take no space in the layout.
            boolean show =WSFeatureConfig.ESystem_PlainTextCommands.isEnabled(parent);
            if(show) {
                StringUtils.setTextWithBoldSpans(tvTMHeader, getString(R.string.ws_locate_header_2));
                StringUtils.setTextWithBoldSpans(tvTMStep1, getString(R.string.ws_locate_info_step_2_1));
                StringUtils.setTextWithBoldSpans(tvTMStep2, getString(R.string.ws_locate_info_step_2_2));
            } else {
                tvTMHeader.setVisibility(View.GONE);
                tvTMStep1.setVisibility(View.GONE);
                tvTMStep2.setVisibility(View.GONE);
            }

            // Hides the whole track section container. This depends on the flag computed from the
            // SMS command config.
            if(hideTrackSection) {
            	LinearLayout viewTrackSection = (LinearLayout) v.findViewById(R.id.ws_locate_track_section_id);
            	viewTrackSection.setVisibility(View.GONE);
            }
            
            AppAlertDialog.Builder builder = new AppAlertDialog.Builder(parent);
            builder.setView(v);
            builder.setTitle(R.string.ws_locate_popup_title);
            // The Close button only dismisses dialog id 1; it has no other effect.
            builder.setPositiveButton(R.string.btn_close, 1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissDialog(1);
                }
            });
            
            dlg = builder.create();
        } else {
            // Any id other than 1 is handled by the base fragment.
            dlg = super.onCreateDialog(id);
        }

        return dlg;
    }
    
    // Reports the Find Device locate screen
    private void reportFindDeviceLocate(final Context ctx) {
        // A new delegate is created for each report. When the sink is unavailable, nothing is sent
        // and nothing is logged.
        ReportSink sink = new ReportManagerDelegate(ctx);
        
        if(sink.isAvailable()) {
            Report r = ReportBuilder.createReport("screen");
            r.putField("screen", "Find Device - Locate");
            
            r.putField("feature", "Security");
            
            r.putField("userInitiated", "true");
            sink.report(r);
            LogFacade.debug("REPORT", "reportScreenFindDeviceLocate");
        }
    }
    
    /**
     * @see FeatureFragment#getFeatureTrackId()
     */
    @Override
    public String getFeatureTrackId() {
        // A fixed identifier under which this feature is tracked.
        return "Locate";
    }
    

    /**
     * @return permissions required by the feature
     * @see FeatureFragment#getRequiredPermissions()
     */
	@Override
	public String[] getRequiredPermissions() {
		// Only fine location is requested. toArray with an empty array lets the list allocate an
		// array of the right size.
		final List<String> perms = new LinkedList<String>();
		perms.add("android.permission.ACCESS_FINE_LOCATION");
		return perms.toArray(new String[0]);
	}
    
}
