/*
 * Runs a bound Android service that gives one client process at a time a control interface for
 * scanning, scheduling and licensing. A client binds and receives the auth binder, calls
 * getSessionKey so an MdmAuthServer is created for its process, then calls connect with its key;
 * only when a certificate is found for that process does it get the control stub, and its pid, key
 * and certificate are stored in ClientState. The stub's guarded methods compare each caller's pid
 * with the stored one and forward to ScanControl or LicenseHelper. The link ends through
 * disconnect, reached from the stub, from unbind or destroy, from an auth change that no longer
 * yields a certificate, or from removal of a package the client process held.
 */
package com.zenrivio.mdm.connmgr;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.app.BaseService;
import com.zenrivio.control.ScanControl;
import com.zenrivio.control.ScanItem;
import com.zenrivio.i.ResourceIds;
import com.zenrivio.mdm.auth.AuthCertificate;
import com.zenrivio.mdm.auth.AuthManager;
import com.zenrivio.mdm.auth.MdmAuthServer;
import com.zenrivio.wsstorage.StateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MdmConnMgrService extends BaseService implements AuthManager.ConnMgrListener,
		AppRemoveReceiver.PackageRemoveListener {

	static final String TAG = "MDM";

	/**
	 * Holds the single connected client; its pid is -1 while no client is connected, and
	 * checkCaller and connect both decide from it.
	 */
	private ClientState clientState = new ClientState();
	/**
	 * Maps a calling pid to the auth server made for it by getSessionKey; every read and write is
	 * done under a lock on this map because binder calls arrive on several threads.
	 */
	protected Map<Integer, MdmAuthServer> authServers = new HashMap<Integer, MdmAuthServer>();

	protected ScanControl scanControl = null;
	protected LicenseHelper licenseHelper = null;
	protected AppRemoveReceiver appRemoveReceiver = null;
	/**
	 * Returned as is by getRetryLimit; nothing in this class changes it.
	 */
	private int retryLimit = 3;

	/**
	 * Control interface handed out only by connect. Methods that call checkCaller refuse any
	 * process other than the connected client, and each forwarding call wraps a failure in
	 * IllegalStateException, so the client sees a single exception type.
	 */
	private final IMdmConnMgr.ConnMgrStub stub = new IMdmConnMgr.ConnMgrStub() {

		// Accepts a period of 0 or 1, a weekday 0 to 6, an hour 0 to 23 and a minute 0 to 59. For
		// example (1, 7, 10, 0) fails on the weekday and throws before ScanControl is called.
		private void validateSchedule(int aDayOfPeriod, int aWeek, int aHour,
				int aMinute) {
			if (aDayOfPeriod == 0 || aDayOfPeriod == 1) {
				if (aWeek >= 0 && aWeek <= 6) {
					if (aHour >= 0 && aHour <= 23) {
						if (aMinute >= 0 && aMinute <= 59) {
							return;
						}
					}
				}
			}

			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, describe()
						+ " Argument wrong interval = " + aDayOfPeriod
						+ " weeDay = " + aWeek + " hour = " + aHour
						+ " minute = " + aMinute);
			}
			throw new IllegalStateException("Wrong scheduled arguments.");

		}

		// getCallingPid is the Binder caller's pid. While no client is connected the stored pid is
		// -1, which no real caller has, so every guarded call is refused.
		private void checkCaller() {
			int pid = getCallingPid();
			if (pid != clientState.getPid()) {
				throw new IllegalStateException("Unauthorized user.");
			}
		}

		@Override
		public List<IPCSecurityLog> getScanItems(String language,
				String country, String variant) {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "" + describe());
			}
			checkCaller();
			// Any null part is refused here, because the Locale constructor does not accept null
			// parts.
			if (language == null || country == null || variant == null) {
				throw new IllegalStateException("Locale argument error.");
			}
			Locale loc = new Locale(language, country, variant);
			try {
				return convertItems(scanControl.getScanItems(loc));
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		// Copies the id and name of each ScanItem into an IPCSecurityLog, keeping the order. The
		// list is sized to the input, and an empty input gives an empty list.
		protected List<IPCSecurityLog> convertItems(List<ScanItem> items) {
			List<IPCSecurityLog> ret = new ArrayList<IPCSecurityLog>(
					items.size());
			for (ScanItem item : items) {
				if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
					LogFacade.debug(TAG, describe() + " Time = " + item.getId()
							+ "Desc = " + item.getName());
				}

				ret.add(new IPCSecurityLog(item.getId(), item.getName()));
			}
			return ret;
		}

		@Override
		public void registerLicense() {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "" + describe());
			}
			checkCaller();
			try {
				if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
					LogFacade.debug(TAG, describe()
							+ " license = "
							+ clientState.getCertificate().license);
				}
				licenseHelper.setLicense(
						clientState.getCertificate().license);
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void setScanWindow(int aDayOfPeriod, int aWeek, int aHour,
				int aMinute) {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "" + describe());
			}
			checkCaller();
			// The check runs before the try block, so a bad schedule reaches the client as the
			// bare exception from validateSchedule rather than a wrapped one.
			validateSchedule(aDayOfPeriod, aWeek, aHour, aMinute);
			try {
				scanControl.setScanWindow(aDayOfPeriod, aWeek, aHour, aMinute);
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void addListener(ScheduleListener listener) {
			checkCaller();
			// A null listener is rejected before it can reach ScanControl, and this exception is
			// not wrapped.
			if (listener == null) {
				throw new IllegalArgumentException(
						"listener shouldn't be null!");
			}
			try {
				scanControl.addListener(listener);
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void setAutoScan(boolean autoScan) {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "" + describe());
			}
			checkCaller();
			try {
				scanControl.setAutoScan(autoScan);
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void disconnect() {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "" + describe());
			}
			checkCaller();
			try {
				// Runs the service's own disconnect, which clears the license and client state, so
				// any later guarded call from this client fails checkCaller.
				MdmConnMgrService.this.disconnect();
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void setScanSchedule(int aDayOfPeriod, int aWeek, int aHour,
				int aMinute) {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "" + describe());
			}
			checkCaller();
			validateSchedule(aDayOfPeriod, aWeek, aHour, aMinute);
			try {
				scanControl.setScanSchedule(aDayOfPeriod, aWeek, aHour, aMinute);
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void removeListener(ScheduleListener listener) {
			checkCaller();
			if (listener == null) {
				throw new IllegalArgumentException(
						"listener shouldn't be null!");
			}
			try {
				scanControl.removeListener(listener);
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}

		}

		@Override
		public void setScanEnabled(boolean enable) {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "" + describe());
			}
			checkCaller();
			try {
				scanControl.setScanEnabled(enable);
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void startUpdate() {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "" + describe());
			}
			checkCaller();
			// Called before the ScanControl calls made by startUpdate, startUpdateScan and
			// getUpdateVersion, so those run on a thread that has a Looper.
			ensureLooper();
			try {
				scanControl.startUpdate();
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}

		}

		@Override
		public void setScanOnInstall(boolean scanOnInstall) {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "" + describe());
			}
			checkCaller();
			try {
				scanControl.setScanOnInstall(scanOnInstall);
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void startUpdateScan() {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "" + describe());
			}
			checkCaller();
			ensureLooper();
			try {
				scanControl.startUpdateScan();
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void stopScan() {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "" + describe());
			}
			checkCaller();
			try {
				scanControl.stopScan();
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void startScan() {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "" + describe());
			}
			checkCaller();
			try {
				scanControl.startScan();
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void cancelScan() {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "" + describe());
			}
			checkCaller();
			try {
				scanControl.cancelScan();
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		@Override
		public String getUpdateVersion() {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "" + describe());
			}
			checkCaller();
			ensureLooper();
			try {
				return scanControl.getUpdateVersion();
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean isScanEnabled() {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "" + describe());
			}
			checkCaller();
			try {
				return scanControl.isScanEnabled();
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean isAutoScan() {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "" + describe());
			}
			checkCaller();
			try {
				return scanControl.isAutoScan();
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean isScanOnInstall() {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "" + describe());
			}
			checkCaller();
			try {
				return scanControl.isScanOnInstall();
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		@Override
		public List<IPCSecurityLog> getDefaultScanItems() {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "" + describe());
			}
			checkCaller();
			try {
				return convertItems(scanControl.getDefaultScanItems());
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		@Override
		public String getAppVersion() {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "" + describe());
			}
			checkCaller();
			try {
				return scanControl.getAppVersion();
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		@Override
		public long getLastUpdateDate() {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "" + describe());
			}
			checkCaller();
			try {
				return scanControl.getLastUpdateDate();
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean isVsmEnabled() {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, describe());
			}
			checkCaller();
			try {
				return scanControl.isVsmEnabled();
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean isActivated() {
			// This method and the next three read state without calling checkCaller.
			StateManager stateManager = StateManager
					.getInstance(getApplicationContext());
			return stateManager.isActivated();
		}

		@Override
		public boolean hasUserPin() {
			StateManager stateManager = StateManager
					.getInstance(getApplicationContext());
			// A null or empty stored PIN both count as no PIN.
			return !TextUtils.isEmpty(stateManager.getUserPin());
		}

		@Override
		public int getRetryLimit() {
			return retryLimit;
		}

		@Override
		public String getEbizAccountId() {
			StateManager stateManager = StateManager
					.getInstance(getApplicationContext());
			return stateManager.getEbizAccountId();
		}

		@Override
		public List<Threat> getThreats() {
			try {
				return scanControl.getThreats();
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, "getAllThreats() exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		@Override
		public long getLastScanDate() {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "" + describe());
			}
			checkCaller();
			try {
				return scanControl.getLastScanDate();
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		@Override
		public long getLastCheckDate() {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "" + describe());
			}
			checkCaller();
			try {
				return scanControl.getLastCheckDate();
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
		}

		// Binder threads have no Looper by default, and Looper.prepare throws if a thread already
		// has one, hence the null check.
		protected void ensureLooper() {
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
		}

	};

	/**
	 * Binder returned from onBind; it gives out session keys and the control stub, but no scan
	 * functions itself.
	 */
	private final IMdmConnMgrAuth.Stub binder = new IMdmConnMgrAuth.Stub() {

		// Returns the control stub or null. The certificate comes from the auth server that
		// getSessionKey made for this pid, so a caller that skipped getSessionKey gets null. With
		// a certificate, three cases follow: the caller is the stored client, another live process
		// holds the link, or no live client exists.
		@Override
		public IBinder connect(String clientKey) {
			IBinder ret = null;
			int callingPid = getCallingPid();
			int clientPid = clientState.getPid();
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, describe() + " callingPid = " + callingPid
						+ " Client pid =  " + clientState.getPid());
			}
			AuthCertificate cert = null;
			try {
				MdmAuthServer server = null;
				synchronized (authServers) {
					// The lock covers only the lookup; getCertificate runs outside it so a slow
					// check does not hold up other pids.
					server = authServers.get(callingPid);
				}
				if (server != null) {
					cert = server.getCertificate(clientKey);
				}
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);
			}
			if (cert != null) {
				// Example: client 1200 is connected and alive, and pid 1300 calls with a valid
				// certificate; the outer test holds, 1300 is not the client, so the result is
				// null. If 1200 has died, control falls to the else branch and 1300 takes over.
				if (clientPid != -1
						&& (clientPid == callingPid || !isProcessDead(clientPid))) {
					if (clientPid == callingPid) {
						// A reconnect from the same pid gets the stub only if its certificate
						// equals the one stored at the first connect.
						if (cert.equals(clientState.getCertificate())) {
							ret = stub;
						}
					}
				} else {
					// no live client connected yet
					ret = stub;
					// Taken again here so the field is set even after onDestroy has cleared it.
					scanControl = ScanControl
							.getInstance(getApplicationContext());
					// Must come before registerPackageReceiver, since set captures the package
					// list of the new client's process that onAppRemoved is checked against.
					clientState.set(callingPid, clientKey, cert);
					registerPackageReceiver();
					// Registers this service for auth changes, so onAuthChanged can check again
					// whether the client still has a certificate.
					AuthManager
							.getInstance(MdmConnMgrService.this,
									ResourceIds.raw.vkblacklist)
							.register(MdmConnMgrService.this);
					ConnectionStatus.getInstance().setConnected(true);
				}
			}

			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, describe() + " binder = " + ret);
			}
			return ret;
		}

		@Override
		public String getSessionKey() {
			// Boxed to Integer so it can serve directly as the map key.
			Integer callingPid = getCallingPid();
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, describe() + " callingPid = " + callingPid);
			}
			MdmAuthServer server = null;
			// Find-or-create under the map lock, so two calls from one pid share a single auth
			// server; further calls reuse it rather than making a new one.
			synchronized (authServers) {
				server = authServers.get(callingPid);
				if (server == null) {
					server = new MdmAuthServer(MdmConnMgrService.this);
					authServers.put(callingPid, server);
				}
			}
			try {
				String key = server.getSessionKey();
				if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
					LogFacade.debug(TAG, describe() + " sessionKey created");
				}
				return key;
			} catch (Exception e) {
				if (LogFacade.isLoggable(TAG, Log.WARN)) {
					LogFacade.warn(TAG, describe() + " exception!", e);
				}
				throw new IllegalStateException(e);

			}
		}

	};

	/**
	 * Every accessor is synchronized on the instance, so the pid, key, certificate and package
	 * list are read and written as a unit across binder threads.
	 */
	class ClientState {
		private String[] packageNames = null;
		private int pid = -1;
		private String clientKey = null;
		private AuthCertificate certificate = null;

		/**
		 * Clears only the pid and package list; the key and certificate stay until the next set,
		 * and registerLicense and onAuthChanged still read them.
		 */
		public synchronized void reset() {
			pid = -1;
			packageNames = null;
		}

		public synchronized void set(int aPid, String aClientKey,
				AuthCertificate aCertificate) {
			pid = aPid;
			clientKey = aClientKey;
			certificate = aCertificate;
			// The package list is read once, at connect time, from the running processes; if the
			// pid is not found it stays null.
			packageNames = getPackagesForPid(pid);
		}

		/**
		 * Exact string match over the stored list; a null list, as after reset, always answers
		 * false.
		 */
		public synchronized boolean containsPackage(String packname) {
			boolean ret = false;
			if (packageNames != null) {
				for (String pack : packageNames) {
					if (pack.equals(packname)) {
						ret = true;
						break;
					}
				}
			}
			return ret;
		}

		public synchronized int getPid() {
			return pid;
		}

		public synchronized String getClientKey() {
			return clientKey;
		}

		public synchronized AuthCertificate getCertificate() {
			return certificate;
		}

	}

	@Override
	public void onAuthChanged() {
		if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
			LogFacade.debug(TAG, "" + describe());
		}
		int pid = clientState.getPid();
		AuthCertificate cert = null;
		try {
			MdmAuthServer server = null;
			synchronized (authServers) {
				server = authServers.get(pid);
			}
			if (server != null) {
				cert = server.getCertificate(clientState.getClientKey());
			}
		} catch (Exception e) {
			if (LogFacade.isLoggable(TAG, Log.WARN)) {
				LogFacade.warn(TAG, describe() + " exception!", e);
			}
		}
		if (cert == null) {
			disconnect();
		}

	}

	@Override
	public void onAppRemoved(String appName) {
		if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
			LogFacade.debug(TAG, "" + describe());
		}
		if (clientState.containsPackage(appName)) {
			disconnect();
		}
	}

	/**
	 * Treats the pid as dead unless it appears among the running app processes the ActivityManager
	 * reports.
	 */
	protected boolean isProcessDead(int pid) {
		boolean ret = true;
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = am
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
			if (procInfo.pid == pid) {
				ret = false;
				break;
			}
		}

		return ret;
	}

	/**
	 * Builds a log prefix of this process and thread id plus the file, line, class and method of
	 * the stack frame at depth 3, so which method it names depends on how the runtime lays out
	 * frames above describe.
	 */
	String describe() {
		final StackTraceElement e = Thread.currentThread().getStackTrace()[3];
		final String sTag = "Pid: " + Process.myPid() + " Tid: "
				+ Process.myTid();
		return sTag + " " + "File: " + e.getFileName() + ", Line: "
				+ e.getLineNumber() + ", :" + e.getClassName() + "::"
				+ e.getMethodName();

	}

	/**
	 * Returns the package list of the running process with this pid, or null if no running process
	 * has it.
	 */
	protected String[] getPackagesForPid(int pid) {
		String[] ret = null;
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = am
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
			if (procInfo.pid == pid) {
				ret = procInfo.pkgList;
				break;
			}
		}
		return ret;
	}

	/**
	 * Called from the stub, onAuthChanged, onAppRemoved, onUnbind and onDestroy, so it can run
	 * more than once for one client. Clearing the client state makes checkCaller refuse the old
	 * client, and the connected flag is set to false last.
	 */
	protected void disconnect() {
		if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
			LogFacade.debug(TAG, "" + describe());
		}
		licenseHelper.clearLicense();
		clientState.reset();
		unregisterPackageReceiver();
		AuthManager.getInstance(MdmConnMgrService.this, ResourceIds.raw.vkblacklist)
				.unregister();
		ConnectionStatus.getInstance().setConnected(false);
	}

	/**
	 * Synchronized with unregister and guarded by the null check, so a reconnect does not register
	 * a second receiver.
	 */
	protected synchronized void registerPackageReceiver() {
		if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
			LogFacade.debug(TAG, describe() + appRemoveReceiver);
		}
		if (appRemoveReceiver == null) {
			appRemoveReceiver = new AppRemoveReceiver();
			appRemoveReceiver.addListener(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.PACKAGE_REMOVED");
			// Package-removed broadcasts carry a package: data URI, and a filter without this
			// scheme would not match them.
			filter.addDataScheme("package");
			getApplicationContext().registerReceiver(appRemoveReceiver, filter);
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, describe() + appRemoveReceiver);
			}
		}

	}

	protected synchronized void unregisterPackageReceiver() {
		if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
			LogFacade.debug(TAG, describe() + appRemoveReceiver);
		}
		// The null check makes a repeated disconnect skip the unregister call, which would throw
		// for a receiver that is no longer registered.
		if (appRemoveReceiver != null) {
			appRemoveReceiver.removeListener(this);
			getApplicationContext().unregisterReceiver(appRemoveReceiver);
			appRemoveReceiver = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
			LogFacade.debug(TAG, "" + describe());
		}
		return binder;

	}

	@Override
	public void onCreate() {
		if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
			LogFacade.debug(TAG, "" + describe());
		}
		super.onCreate();
		// Starts with no client, so every guarded call is refused until connect succeeds.
		clientState.reset();
		licenseHelper = LicenseHelper
				.getInstance(getApplicationContext());
		scanControl = ScanControl.getInstance(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
			LogFacade.debug(TAG, describe() + " Client pid =  "
					+ clientState.getPid());
		}
		// Runs disconnect while licenseHelper is still set, since disconnect calls clearLicense on
		// it; the fields are cleared afterwards.
		disconnect();
		licenseHelper = null;
		scanControl = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
			LogFacade.debug(TAG, describe() + " Client pid =  "
					+ clientState.getPid());
		}
		disconnect();
		return super.onUnbind(intent);
	}

}
