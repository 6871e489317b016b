/*
 * Resolves named product properties in two steps: a value stored under the "provider.product"
 * storage item wins, and otherwise a private default method bound by reflection in the static
 * block is called. Most defaults are constants (empty string, false or 0). The version code,
 * version name, name and alias come from the package manager and the context. Every exception,
 * including one thrown inside a default method, is logged under the Product tag and replaced by
 * the getter's fallback.
 */
package com.zenrivio.property;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class ProductProperties {

    /**
     * Built once by the static block. A name missing here, whether unknown or unresolved, makes
     * invokeUnderlineMethod throw NullPointerException, which the getters turn into their
     * fallback.
     */
    private static final Map<String, Method> propertyMethods = new HashMap<String, Method>();
    static {
        Map<String, String> methodNames = new HashMap<String, String>();

        // The method's return type decides which getter works for a key with no stored value:
        // product_verCode and product_account_subscription return int and need getInt, the
        // getFalse keys need getBoolean, and the rest need getString. The wrong getter fails its
        // cast and returns the fallback.
        methodNames.put("product_verCode",              "getProductVersionCode");
        methodNames.put("product_verName",              "getProductVersionName");
        methodNames.put("product_name",                 "getProductName");
        methodNames.put("product_alias",                "getProductAlias");
        methodNames.put("product_id",                   "getEmptyString");
        methodNames.put("product_affid",                "getEmptyString");
        methodNames.put("product_sku",                  "getEmptyString");
        methodNames.put("is_flex",                      "getFalse");
        methodNames.put("force_registration",           "getFalse");
        methodNames.put("force_tablet",                 "getFalse");
        methodNames.put("force_phone",                  "getFalse");
        methodNames.put("activation_code",              "getEmptyString");
        methodNames.put("install_id",                   "getEmptyString");
        methodNames.put("provisioning_id",              "getEmptyString");
        methodNames.put("product_encrypted_key",        "getEmptyString");
        methodNames.put("product_account_subscription", "getDefaultValueAccountSubscription");

        for ( Map.Entry<String, String> entry : methodNames.entrySet() ) {
            try {
                propertyMethods.put(entry.getKey(), ProductProperties.class.getDeclaredMethod(entry.getValue(), Context.class) );
            }
            catch (NoSuchMethodException e) {
                // Ignore the exception. If this occurs at runtime, we'll log at that time
            }
        }
    }

	
	/**
	 * Returns the stored or default boolean for name, or false on any exception; only is_flex and
	 * the three force_ keys have boolean defaults.
	 */
	public static final boolean getBoolean(Context context, String name) {
		boolean value = false;
		try {
			// Read value from storage, falling back to the default provider method
			Storage storage = (Storage) new StorageManagerDelegate(context).getItem("provider.product");
			if(storage.contains(name)) {
				value = storage.getBoolean(name, false);
			} else {
				value = (Boolean) invokeUnderlineMethod( context, name );
			}
		} catch (Exception e) {
			if( LogFacade.isLoggable("Product", Log.WARN) ) {
				LogFacade.info("Product", "getBoolean(" + name + ")", e );
			}
			
			value = false;
		}
		
		return value;
	}
	
	/**
	 * With -1 as the fallback, product_verCode reads -1 when getPackageInfo throws
	 * NameNotFoundException, and product_account_subscription gives its default 0 only while
	 * nothing is stored.
	 */
	public static final int getInt(Context context, String name) {
		int value = -1;
		try {
			// Read value from storage, falling back to the default provider method
			Storage storage = (Storage) new StorageManagerDelegate(context).getItem("provider.product");
			if(storage.contains(name)) {
				value = storage.getInt(name, -1);
			} else {
				value = (Integer) invokeUnderlineMethod( context, name );
			}
		} catch (Exception e) {
			if( LogFacade.isLoggable("Product", Log.WARN) ) {
				LogFacade.info("Product", "getInt(" + name + ")", e );
			}
			
			value = -1;
		}
		
		return value;
	}
	
	/**
	 * Exceptions give "", but a null passes through, for example when the package's versionName is
	 * null.
	 */
	public static final String getString(Context context, String name) {
		String value = "";
		try {
			// Read value from storage, falling back to the default provider method
			Storage storage = (Storage) new StorageManagerDelegate(context).getItem("provider.product");
			if(storage.contains(name)) {
				value = storage.getString(name, null);
			} else {
				value = (String) invokeUnderlineMethod( context, name );
			}
		} catch (Exception e) {
			if( LogFacade.isLoggable("Product", Log.WARN) ) {
				LogFacade.info("Product", "getString(" + name + ")", e );
			}
			
			value = "";
		}
		
		return value;
	}

    @SuppressWarnings( "unused" )
	private static final int getDefaultValueAccountSubscription(Context context) {
        return 0;
    }

    @SuppressWarnings( "unused" )
	private static final String getEmptyString(Context context) {
        return "";
    }

    @SuppressWarnings( "unused" )
	private static final boolean getFalse(Context context) {
        return false;
    }

    @SuppressWarnings( "unused" )
	private static final String getProductAlias(Context context) {
        return context.getPackageName();
    }

    @SuppressWarnings( "unused" )
	private static final String getProductName(Context context) {
        // The label is loaded from the application info through the package manager and turned
        // into a String, since loadLabel returns a CharSequence.
        return context.getApplicationInfo().loadLabel( context.getPackageManager() ).toString();
    }

    @SuppressWarnings( "unused" )
	private static final int getProductVersionCode(Context context) throws PackageManager.NameNotFoundException {
        PackageManager manager = context.getPackageManager();
        // Flags 0 requests only the basic package info, which already carries versionCode and
        // versionName.
        PackageInfo pkgInfo = manager.getPackageInfo(context.getPackageName(), 0);
        return pkgInfo.versionCode;
    }

    @SuppressWarnings( "unused" )
	private static final String getProductVersionName(Context context) throws PackageManager.NameNotFoundException {
        PackageManager manager = context.getPackageManager();
        PackageInfo pkgInfo = manager.getPackageInfo(context.getPackageName(), 0);
        return pkgInfo.versionName;
    }

    /**
     * No cause is inspected here: any exception from the default method arrives wrapped in
     * InvocationTargetException and goes straight to the getter's catch block.
     */
    private static Object invokeUnderlineMethod( Context context, String name ) throws IllegalAccessException, InvocationTargetException {
        return propertyMethods.get(name).invoke( null, context );
    }
}
