/*
 * Static helpers for the OOBE package: a scan of installed apps for another suite package, a
 * blank-string test, and reading or recording EULA acceptance through RegistrationStorage.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.intel.android.logging.LogFacade;
import com.zenrivio.registration.storage.RegistrationStorage;

import java.util.List;

final class OobeUtils {

	/**
	 * Returns true when any installed app other than this one has a process name starting with
	 * "com.quavevex.suite". The own-package match ignores case, the prefix match does not. An
	 * empty package list gives false.
	 */
	public static boolean hasOtherSuiteInstalled(Context iContext) {
		
		final PackageManager pm = iContext.getPackageManager();
		final List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		final String lCurPkgName = iContext.getPackageName();		
		
		for(ApplicationInfo packageInfo : packages) {
			
			if(packageInfo.processName.equalsIgnoreCase(lCurPkgName)) {
				LogFacade.debug("RegUtils", "Same pkg ignore");
			} else if (packageInfo.processName.startsWith("com.quavevex.suite")) { 
				return true;
			}
		}
		
		return false;
	}	

    /**
     * Null, empty and whitespace-only strings all count as blank, so "  " returns true.
     */
    public static boolean isBlank(String text) {
        return (text == null || text.trim().length() == 0);
    }
    
    /**
     * Records acceptance in two places, RegistrationStorage and the "eula" shared preferences
     * file, so readers of either see it as accepted.
     */
    public static void acceptEula(Context context) {
        RegistrationStorage registrationStorage = RegistrationStorage.getInstance(context);
        registrationStorage.setEulaAccepted(true);

        setEulaAccepted(context);
    }
    
    public static boolean isRegistered(Context context) {
        RegistrationStorage registrationStorage = RegistrationStorage.getInstance(context);
        return registrationStorage.isRegistered();
    }    
    
    private static void setEulaAccepted(Context context) {
    	// Mode 0 is Context.MODE_PRIVATE; commit() writes synchronously, so the flag is stored
    	// before acceptEula returns.
    	SharedPreferences prefs = context.getSharedPreferences("eula", 0);
    	prefs.edit().putBoolean("eula.accepted", true).commit();
    }    
}
