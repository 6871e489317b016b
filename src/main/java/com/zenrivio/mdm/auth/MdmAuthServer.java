/*
 * Decides whether a vendor signature carries a valid authorization certificate, and keeps a
 * repeating alarm that starts the blacklist refresh service. getSessionKey creates and caches a
 * 128-bit key, and getCertificate uses that cached key to turn a signature into a certificate
 * string. parseCertificate then rejects strings on the blacklist, verifies the rest against the
 * trusted keys, and returns a SignedCertificate only if it reports itself valid. The constructor
 * schedules the alarm when the server is created.
 */
package com.zenrivio.mdm.auth;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.res.ResourceIds;
import com.zenrivio.mdm.config.MdmConfigRules;
import com.zenrivio.mdm.crypto.CertificateVerifier;
import com.zenrivio.mdm.crypto.CryptoHelper;
import com.zenrivio.utils.AlarmUtils;

import java.io.IOException;

public class MdmAuthServer {

	private Context context = null;
	private String cachedKey = null;
	public MdmAuthServer (Context context) {
		// Holds the application context, so this object does not keep a caller's Activity alive.
		this.context = context.getApplicationContext();
		scheduleAuthService();
	}
	
	private AuthCertificate parseCertificate(String s)throws IOException {
		AuthCertificate cert = null;
		
		if (isBlacklisted(s)) {
			LogFacade.info("MdmAuthServer", "vendor key is black listed.");
			return null;
		}

		String plaintext = CertificateVerifier.verify(s, TrustedKeys.getKeys());
		if (plaintext == null) {
			LogFacade.info("MdmAuthServer", "vendor key is not certified.");
			return null;
		}
		
		SignedCertificate scert = new SignedCertificate(plaintext);
		if (scert.isValid()) {
			cert = scert;
		}
		return cert;
	}
	
	private void scheduleAuthService() {
		Intent serviceIntent = IntentFactory.createIntent(this.context, "com.zenrivio.mdm.auth.service");

		// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so the alarm is set
		// only if it is not already scheduled.
		PendingIntent pi = PendingIntent.getService(this.context, 0, serviceIntent, PendingIntent.FLAG_NO_CREATE);
		if (pi == null) {
			LogFacade.info("MdmAuthServer", "start MDM auth server schedule");

			AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
			pi = PendingIntent.getService(this.context, 0, serviceIntent, 0);
			
			// The config value is parsed as an int and multiplied by INTERVAL_DAY, so a value of 1
			// repeats daily. A non-numeric value makes parseInt throw.
			int interval = Integer.parseInt(MdmConfigRules.getInstance(this.context).resolve("AuthServerInterval", "86400000"));
			if (LogFacade.isLoggable("MdmAuthServer", Log.INFO)) {
				LogFacade.info("MdmAuthServer", "MDM black list udpate interval : " + interval);
				LogFacade.info("MdmAuthServer", "millisecs : AlarmManager.INTERVAL_DAY * interval = " + 
						  AlarmManager.INTERVAL_DAY * interval);
			}
			
			// The first alarm fires at once because the start time is the current time.
			AlarmUtils.scheduleRepeating(am, 
					AlarmManager.RTC_WAKEUP, 
					System.currentTimeMillis(), 
					AlarmManager.INTERVAL_DAY * interval,
					pi);
		} else {
			LogFacade.info("MdmAuthServer", "MDM auth server schedule already started");
		}
	}

	private boolean isBlacklisted(String s) throws IOException {
		// Exact string membership, checked before any signature verification is attempted.
		return AuthManager.getBlacklist(this.context, ResourceIds.xml.vkblacklist).contains(s);
	}
	
	public AuthCertificate getCertificate(String signature) throws IOException {
		if (signature == null) {
			return null;
		}
		
		// Uses the key cached by getSessionKey. Results that are null or not exactly 88 characters
		// long are rejected before parsing.
		String s = CryptoHelper.encrypt(signature, this.cachedKey);
		if ((s == null) || (s.length() != 88)) {
			return null;
		}
		return parseCertificate(s);
	}
	
	public String getSessionKey() throws Exception {
		if (this.cachedKey == null) {
			this.cachedKey = CryptoHelper.generateKey(128);
		}
		
		return this.cachedKey;
	}
}
