/*
 * Resolves named user properties: the getters read the "provider.user" storage item first and only
 * call a reflected default method when the name is not stored there. The defaults are constants
 * for the EULA flag, the registration flag and the registration time, plus the SIM or locale
 * country and an e-mail chosen from the device accounts. Any exception becomes false, -1 or ""
 * after being logged under the User tag.
 */
package com.zenrivio.property;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class UserProperties {
	
	private static final Map<String, Method> propertyMethods = new HashMap<String, Method>();
    static {
        // user_id and user_email share getUserEmail, so both default to the same address until one
        // of them is stored; user_reg_time returns a long and must be read with getLong.
        Map<String, String> methodNames = new HashMap<String, String>();

        methodNames.put("user_accepted_eula",   "getFalse");
        methodNames.put("user_registered",      "getFalse");
        methodNames.put("user_reg_time",        "getZero");
        methodNames.put("user_id",              "getUserEmail");
        methodNames.put("user_country",         "getUserCountry");
        methodNames.put("user_email",           "getUserEmail");

        for ( Map.Entry<String, String> entry : methodNames.entrySet() ) {
            try {
                propertyMethods.put(entry.getKey(), UserProperties.class.getDeclaredMethod(entry.getValue(), Context.class) );
            }
            catch (NoSuchMethodException e) {
                // Ignore the exception. If this occurs at runtime, we'll log at that time
            }
        }
    }


	/**
	 * Only user_accepted_eula and user_registered have boolean defaults, and both stay false until
	 * a value is stored.
	 */
	public static final boolean getBoolean(Context context, String name) {
		boolean value = false;
		try {
			// Read value from storage, falling back to the default provider method
			Storage storage = (Storage) new StorageManagerDelegate(context).getItem("provider.user");
			if(storage.contains(name)) {
				value = storage.getBoolean(name, false);
			} else {
				value = (Boolean) invokeUnderlineMethod(context, name);
			}
		} catch (Exception e) {
			if( LogFacade.isLoggable("User", Log.WARN) ) {
				LogFacade.info("User", "getBoolean(" + name + ")", e );
			}
			
			value = false;
		}
		
		return value;
	}
	
	/**
	 * Reads the stored long through storage.getLong, otherwise unboxes the default from Long, and
	 * returns -1 on any exception, including a key whose default is not a Long.
	 */
	public static final long getLong(Context context, String name) {
		long value = -1;
		try {
			// Read value from storage, falling back to the default provider method
			Storage storage = (Storage) new StorageManagerDelegate(context).getItem("provider.user");
			if(storage.contains(name)) {
				value = storage.getLong(name, -1L);
			} else {
				value = (Long) invokeUnderlineMethod(context, name);
			}
		} catch (Exception e) {
			if( LogFacade.isLoggable("User", Log.WARN) ) {
				LogFacade.info("User", "getLong(" + name + ")", e );
			}
			
			value = -1;
		}
		
		return value;
	}
	
	/**
	 * Exceptions give "", but a null passes through, for example when getUserEmail finds no
	 * matching account.
	 */
	public static final String getString(Context context, String name) {
		String value = "";
		try {
			// Read value from storage, falling back to the default provider method
			Storage storage = (Storage) new StorageManagerDelegate(context).getItem("provider.user");
			if(storage.contains(name)) {
				value = storage.getString(name, null);
			} else {
				value = (String) invokeUnderlineMethod(context, name);
			}
		} catch (Exception e) {
			if( LogFacade.isLoggable("User", Log.WARN) ) {
				LogFacade.info("User", "getString(" + name + ")", e );
			}
			
			value = "";
		}
		
		return value;
	}

    @SuppressWarnings( "unused" )
	private static final boolean getFalse(Context context) {
        return false;
    }

    @SuppressWarnings( "unused" )
	private static final String getUserCountry(Context context) {
        String result = null;
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if ( manager != null ) {
            // The SIM country is preferred; when there is no telephony service or it gives an
            // empty string, the default locale's country is used, which may itself be empty.
            result = manager.getSimCountryIso();
        }
        if ( TextUtils.isEmpty(result) ) {
            result = Locale.getDefault().getCountry();
        }
        return result;
    }

    @SuppressWarnings( "unused" )
	private static final String getUserEmail(Context context) {
        final String emailExpression =
                "^[a-zA-Z0-9_/']+([\\.\\'-][\\..\\'-]?\\w+)*(\\-)?@\\w+([\\.\\'-]?\\w+)*\\.(\\w{2}|(com|net|org|edu|int|mil|gov|arpa|biz|aero|name|coop|info|pro|museum|mobi|asia|jobs|cat))$";
        // The pattern is compiled on every call and matched case-insensitively against the whole
        // account name.
        Pattern pattern = Pattern.compile(emailExpression, Pattern.CASE_INSENSITIVE);
        String result = null;
        // If this call throws, the exception reaches getString wrapped in
        // InvocationTargetException and the property reads as "".
        Account[] accounts = AccountManager.get(context).getAccounts();
        for ( int i = 0; i < accounts.length; ++i ) {
            Account account = accounts[i];
            if ( pattern.matcher(account.name).matches() ) {
                // Example: matching accounts A of another type followed by B of type com.google
                // give B; if only A matched, A is returned; with no match the result stays null.
                if ( "com.google".equals(account.type) ) {
                    result = account.name;
                    break;
                }
                else if ( result == null ) {
                    result = account.name;
                    // keep looking: a later account may be of type "com.google"
                }
            }
        }
        return result;
    }

    @SuppressWarnings( "unused" )
	private static final long getZero(Context context) {
        return 0L;
    }

    /**
     * SecurityException gets no special handling here; every failure of the default method reaches
     * the getter's catch block.
     */
    private static Object invokeUnderlineMethod( Context context, String name ) throws IllegalAccessException, InvocationTargetException {
        return propertyMethods.get(name).invoke( null, context );
    }
}
