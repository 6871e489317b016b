package com.ixsarix.managers;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quavevex.suite.core.WSDeviceReceiver;

/**
 * The app's device administrator (WSDeviceReceiver): whether it is active, asking the user to
 * enable it, removing it, and a content URI that observers watch for admin changes.
 */
public class DeviceManager {
	private static DeviceManager instance = null;

	private final Context context;
	private final DevicePolicyManager policyManager;
	private final ComponentName adminComponent;
	private final Uri contentUri;

	private DeviceManager(Context context) {
		this.context = context;
		policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		adminComponent = new ComponentName(context, WSDeviceReceiver.class);
		contentUri = Uri.parse("content://" + context.getApplicationInfo().packageName + "/deviceadmin");
	}

	public static synchronized DeviceManager getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceManager(context.getApplicationContext());
		}
		return instance;
	}

	public static synchronized void resetInstance() {
		instance = null;
	}

	public boolean isAdminActive() {
		return policyManager != null && policyManager.isAdminActive(adminComponent);
	}

	public boolean isWSAdminEnabled() {
		return isAdminActive();
	}

	/**
	 * Opens the system screen where the user can activate the administrator.
	 */
	public void enableAdmin(Activity activity) {
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
		activity.startActivity(intent);
	}

	public void removeAdmin() {
		if (isAdminActive()) {
			policyManager.removeActiveAdmin(adminComponent);
		}
	}

	/** Whether the device has a secure lock screen (PIN, pattern or password). */
	public boolean isDeviceSecured() {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return km != null && km.isKeyguardSecure();
	}

	public Uri getContentUri() {
		return contentUri;
	}

	public void notifyDeviceChange() {
		context.getContentResolver().notifyChange(contentUri, null);
	}
}
