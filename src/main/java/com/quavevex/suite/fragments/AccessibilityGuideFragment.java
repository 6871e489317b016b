/*
 * Fragment that opens an accessibility setup guide when the app was launched with the main action
 * and some enabled feature needs accessibility. An observer registered with InitScanManager
 * between onCreate and onDestroy triggers the check on the BackgroundExecutor handler. The check
 * counts four independent needs, and that count picks a singular or plural title. The guide is
 * started 500 ms after a positive count.
 */
package com.quavevex.suite.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.assistant.AssistantManager;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.junkfilou.FeatureGroup;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.monitor.AppMonitorPolicy.MonitorPolicy;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.InitScanManager;
import com.ixsarix.utils.StringUtils;

public class AccessibilityGuideFragment extends BaseFragment {

	private static final String TAG = "AccessibilityGuideFragment";

	private Context appContext = null;
	private String launchAction = null;
	private int policyIssueCount = 0;

	/**
	 * Runs on the BackgroundExecutor handler; any exception from the check or launch setup is
	 * logged rather than thrown back to the observer.
	 */
	private ContentObserver accessibilityObserver = new ContentObserver(BackgroundExecutor.getHandler()) {

		@Override
		public void onChange(boolean selfChange) {
			LogFacade.debug(TAG, "Receive onChange.");
			try {
				checkAndShowGuide();
			} catch (Exception e) {
				LogFacade.warn(TAG, "launch accessibility failed", e);
			}
		}
	};

	/**
	 * True only when a lock feature is enabled and the monitor policy is unavailable.
	 */
	private boolean isLockAccessibilityMissing() {
		MonitorPolicy policy = AppMonitorPolicy.getInstance(appContext).getMonitorPolicy();
		boolean enabled = new FeatureGroup(appContext, "mm|la|ws.lock").anyFeatureEnabled();
		return enabled && policy == MonitorPolicy.POLICY_UNAVAILABLE;
	}

	private boolean isAssistantAccessibilityMissing() {
		MonitorPolicy policy = AppMonitorPolicy.getInstance(appContext).getMonitorPolicy();
		boolean enabled = AssistantManager.getInstance(appContext).isAssistantEnabled();
		return enabled && policy == MonitorPolicy.POLICY_UNAVAILABLE;
	}

	/**
	 * Unlike the other checks, this ignores monitor policy: any enabled "sa" feature on API 23 or
	 * later counts.
	 */
	private boolean needsSaAccessibility() {
		return new FeatureGroup(appContext, "sa").anyFeatureEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * Checks the "vsm" features only when the monitor policy is unavailable; otherwise returns
	 * false.
	 */
	private boolean needsVsmAccessibility() {
		boolean needed = false;
		MonitorPolicy policy = AppMonitorPolicy.getInstance(appContext).getMonitorPolicy();
		if (policy == MonitorPolicy.POLICY_UNAVAILABLE)
			needed = new FeatureGroup(appContext, "vsm").anyFeatureEnabled();
		return needed;
	}

	private void checkAndShowGuide() {
		// Activities started with another action, or with none, never show the guide.
		if (!TextUtils.isEmpty(launchAction) && launchAction.endsWith("mcafee.intent.action.main")) {
			// Reset before counting, so each observer change gives a fresh count from 0 to 4.
			policyIssueCount = 0;
			if (isLockAccessibilityMissing())
				policyIssueCount++;
			if (isAssistantAccessibilityMissing())
				policyIssueCount++;
			if (needsSaAccessibility())
				policyIssueCount++;
			if (needsVsmAccessibility())
				policyIssueCount++;
			if (policyIssueCount > 0) {
				// The Handler uses the looper of the thread running this check, and the guide
				// opens 500 ms later.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							launchGuideScreen();
						} catch (Exception e) {
							LogFacade.info(TAG, "error", e);
						}
					}
				}, 500);
			}
		}
	}

	private void launchGuideScreen() {
		Intent intent = IntentFactory.createIntent(appContext, "mcafee.intent.action.accessibility_guide");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		 // API 23 and later use the general icon and texts; older versions use the widget icon and
		 // the "511" texts.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			 intent.putExtra("icon", ResourceIds.drawable.accessibility_icon_general);
			 // With lock missing and vsm needed the count is 2, giving the plural title; a count
			 // of 1 gives the singular title.
			 if (policyIssueCount > 1)
				intent.putExtra("title", getString(ResourceIds.string.title_enable_accessibility));
			 else
				intent.putExtra("title", getString(ResourceIds.string.title_enable_accessibility_one));
			 intent.putExtra("desc", getString(ResourceIds.string.desc_enable_accessibility));
		 } else {
			 intent.putExtra("icon", ResourceIds.drawable.accessibility_icon_widget);
			 if (policyIssueCount > 1)
				 intent.putExtra("title", getString(ResourceIds.string.title_enable_accessibility_511));
			 else
				 intent.putExtra("title", getString(ResourceIds.string.title_enable_accessibility_511_one));
			 intent.putExtra("desc", getString(ResourceIds.string.desc_enable_accessibility_511));
		 }

		// Passed as "base-activity" so the guide has the main screen intent to go back to.
		Intent baseIntent = new Intent("mcafee.intent.action.main");
		intent.putExtra("base-activity", baseIntent);
		String productName = appContext.getString(ResourceIds.string.app_short_name);
		intent.putExtra("product-name", productName);
		intent.putExtra("initiate-generic-screen", "Main Screen");
		// The product's short name is put into the steps template before it is sent.
		CharSequence formatedText = StringUtils.formatTemplate(getString(ResourceIds.string.steps_enable_accessibility), 
				new String[]{productName});
		intent.putExtra("steps", formatedText);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs an attached activity; the application context taken here is used by every check
		// and by unregistering.
		Activity activity = getActivity();
		appContext = activity.getApplicationContext();
		try {
			// If reading the action fails, launchAction stays null and the guide is never shown.
			launchAction = activity.getIntent().getAction();
		} catch (Exception e) {
			LogFacade.info(TAG, "get action exception:", e);
		}
		InitScanManager.getInstance(appContext).registerObserver(accessibilityObserver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the same observer through the same context it was registered with in
		// onCreate.
		InitScanManager.getInstance(appContext).unregisterObserver(accessibilityObserver);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
