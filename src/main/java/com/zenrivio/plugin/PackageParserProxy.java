/*
 * Reads a package file's name, version code and signatures by calling the platform's PackageParser
 * through reflection. The static block looks up, once, the parser constructor and parsePackage
 * method for the running SDK level: below 21 a path-taking constructor and a four-argument parse,
 * from 21 on a no-argument constructor and a two-argument parse. It also looks up
 * collectCertificates and fields of the nested Package class. The constructor parses the file and
 * keeps both the parser and its result; the getters read fields from that result and return null
 * or 0 when reading fails.
 */
package com.zenrivio.plugin;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Build;
import android.util.DisplayMetrics;

import com.intel.android.logging.LogFacade;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class PackageParserProxy {

    private static Constructor<?> parseConstructor = null;

    private static Constructor<?> parserConstructor21 = null;
    
    private static Method parsePackageMethod = null;

    private static Method parsePackage21Method = null;
    
    private static Method collectCertificatesMethod = null;

    private static Field packageNameField = null;

    private static Field versionCodeField = null;

    private static Field versionNameField = null;

    private static Field signaturesField = null;
    
    static {
        try {
            // Handles are filled only if a nested class named Package is found. An exception
            // during lookup leaves that handle and every later one null, and the constructor
            // depends on the constructor and parse handles for the current SDK branch.
            Class<?> parserCls = Class.forName("android.content.pm.PackageParser");
            for(Class<?> innerCls : parserCls.getDeclaredClasses()) {
                if(innerCls.getSimpleName().equals("Package")) {
                    if(Build.VERSION.SDK_INT < 21) {
                        parseConstructor = parserCls.getDeclaredConstructor(String.class);
                        parseConstructor.setAccessible(true);

                        parsePackageMethod = parserCls.getDeclaredMethod("parsePackage", File.class, String.class, DisplayMetrics.class, int.class);
                        parsePackageMethod.setAccessible(true);
                    } else {
                        parserConstructor21 = parserCls.getDeclaredConstructor();
                        parserConstructor21.setAccessible(true);

                        parsePackage21Method = parserCls.getDeclaredMethod("parsePackage", File.class, int.class);
                        parsePackage21Method.setAccessible(true);
                    }
                    
                    // Takes the nested Package type as its first parameter, which is why the
                    // lookup waits until innerCls is known.
                    collectCertificatesMethod = parserCls.getDeclaredMethod("collectCertificates", innerCls, int.class);
                    collectCertificatesMethod.setAccessible(true);

                    packageNameField = innerCls.getDeclaredField("packageName");
                    packageNameField.setAccessible(true);

                    versionCodeField = innerCls.getDeclaredField("mVersionCode");
                    versionCodeField.setAccessible(true);
                    
                    versionNameField = innerCls.getDeclaredField("mVersionName");
                    versionNameField.setAccessible(true);

                    signaturesField = innerCls.getDeclaredField("mSignatures");
                    signaturesField.setAccessible(true);

                    break;
                }
            }
        } catch (Exception e) {
            /**
             ** IGNORE
             */
        }
    }
    
    /**
     * The parser instance, kept because getSignatures2 calls collectCertificates on it later.
     */
    private Object packageObject = null;

    /**
     * The parsed Package object that every getter reads from.
     */
    private Object parsedPackage = null;

    /**
     * Parses the package file at the given path.
     *
     * @param context The {@link Context} to use to access application resources.
     * @param path The path to the package file.
     * @throws IllegalArgumentException If the file is not a package.
     */
    public PackageParserProxy(Context context, String path)
            throws IllegalAccessException, InstantiationException, InvocationTargetException {

        // Uses the same SDK split as the static block, so only the handles set for this platform
        // are used.
        if(Build.VERSION.SDK_INT < 21) {
            this.packageObject = parseConstructor.newInstance(path);
            this.parsedPackage = parsePackageMethod.invoke(this.packageObject, new File(path), ""
                    , context.getResources().getDisplayMetrics(), 8);
        } else {
            this.packageObject = parserConstructor21.newInstance();
            this.parsedPackage = parsePackage21Method.invoke(this.packageObject, new File(path), 8);
        }
        
        // A parse that returns nothing is turned into an IllegalArgumentException; reflection
        // failures propagate as the declared exceptions, with errors thrown by parsePackage
        // wrapped in InvocationTargetException.
        if(this.parsedPackage == null) {
            throw new IllegalArgumentException("non-package file: " + path);
        }
    }

    public String getPackageName2(){
        String name = null;
        try {
            // Returns null if the field could not be looked up or read.
            name = (String) packageNameField.get(this.parsedPackage);
        } catch (Exception e) {
            if (LogFacade.isLoggable("PackageParserProxy", 5)) {
                LogFacade.info("PackageParserProxy", "getPackageName()", e);
            }
        }
        return name;
    }

    public int getVersionCode2() {
        int code = 0;
        try {
            // Unboxes the field value; any failure, including a missing field handle, leaves the
            // result at 0.
            code = ((Integer) versionCodeField.get(this.parsedPackage)).intValue();
        } catch (Exception e) {
            if (LogFacade.isLoggable("PackageParserProxy", 5)) {
                LogFacade.info("PackageParserProxy", "getVersionCode()", e);
            }
        }
        return code;
    }

    public Signature[] getSignatures2() {
        Signature[] signatures = null;

        try {
            signatures = (Signature[]) signaturesField.get(this.parsedPackage);
            // Signatures may not be collected during parsing, so collectCertificates is called on
            // demand to fill the field, which is then read again.
            if (signatures == null) {
                collectCertificatesMethod.invoke(this.packageObject, this.parsedPackage, 0);
                signatures = (Signature[]) signaturesField.get(this.parsedPackage);
            }
        } catch (Exception e) {
            if (LogFacade.isLoggable("PackageParserProxy", 5)) {
                LogFacade.info("PackageParserProxy", "getSignatures()", e);
            }
            // Any failure in reading or collecting gives null rather than a partial array.
            signatures = null;
        }

        return signatures;
    }
}
