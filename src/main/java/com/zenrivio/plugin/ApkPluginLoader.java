/*
 * Loads a plug-in either from an installed package or from an APK file on disk and exposes its
 * class loader, an identifier and a resource provider. Both private constructors follow the same
 * path: check that the plug-in's signatures match the host through SignatureChecker, build a
 * DexClassLoader over the APK, run the compatibility check against the host version, then map host
 * resource ids to plug-in ids. The loadApp and loadApk factories wrap that path and return null
 * instead of throwing on any failure. The host's own version is parsed once and cached in a static
 * field shared by every instance.
 */
package com.zenrivio.plugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.util.SparseIntArray;

import com.intel.android.integrity.SignatureChecker;
import com.intel.android.logging.LogFacade;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 * Instances are immutable after construction; createResources may be called repeatedly and builds
 * a new asset manager over apkPath each time.
 */
final class ApkPluginLoader implements PluginLoader {
    private final String pluginId;
    private final ClassLoader classLoader;
    private final SparseIntArray resourceIdMap;
    private final String apkPath;
    /**
     * Cached host version from ensureAppVersion; zero means not yet read, or a read or parse that
     * gave zero. Volatile so every thread sees a stored value, and a race only repeats the same
     * lookup.
     */
    private static volatile int appVersion = 0;

    /**
     * Used by loadApp; the signatures come from PackageInfo, which loadApp requests with the
     * GET_SIGNATURES flag.
     */
    private ApkPluginLoader(Context context, PackageInfo pkgInfo, ClassLoader parent) throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException {
        // Rejecting here happens before any plug-in code is loaded, so an unmatched package never
        // gets a class loader.
        if (!SignatureChecker.signaturesMatchAny(context, pkgInfo.signatures)) {
            throw new SecurityException("Signatures not match!");
        }
        String apkPath = pkgInfo.applicationInfo.sourceDir;
        ClassLoader classLoader = createDexLoader(context, apkPath, parent);
        this.classLoader = checkCompatibility(context, classLoader);
        this.apkPath = apkPath;
        this.pluginId = buildPluginId("APP", pkgInfo.packageName, pkgInfo.versionCode);
        this.resourceIdMap = buildResourceIdMap(context, pkgInfo.packageName, classLoader);
    }

    /**
     * Used by loadApk for a file that is not installed; signatures, package name and version code
     * are read by parsing the archive itself.
     */
    private ApkPluginLoader(Context context, String apkPath, ClassLoader parent) throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException {
        PackageParserProxy pkgParser = new PackageParserProxy(context, apkPath);
        Signature[] sigs = pkgParser.getSignatures();
        if (!SignatureChecker.signaturesMatchAny(context, sigs)) {
            throw new SecurityException("Signatures not match!");
        }
        ClassLoader classLoader = createDexLoader(context, apkPath, parent);
        String pkgName = pkgParser.getPackageName();
        this.classLoader = checkCompatibility(context, classLoader);
        this.apkPath = apkPath;
        this.pluginId = buildPluginId("APK", pkgName, pkgParser.getVersionCode());
        this.resourceIdMap = buildResourceIdMap(context, pkgName, classLoader);
    }

    // Packs a four-part dotted version name into a single comparable int.
    private static final int parseVersionCode(String versionName) {
        int versionCode = 0;
        try {
            String[] parts = versionName.split("\\.");
            versionCode += Integer.parseInt(parts[0]) * 100 * 100 * 1000;
            versionCode += Integer.parseInt(parts[1]) * 100 * 1000;
            versionCode += Integer.parseInt(parts[2]) * 1000;
            versionCode += Integer.parseInt(parts[3]);
        } catch (Exception e) {
            if (LogFacade.isLoggable("ApkPluginLoader", 5)) {
                LogFacade.warn("ApkPluginLoader", "getVersionInt(" + versionName + ") = " + versionCode);
            }

        }
        return versionCode;
    }

    /**
     * Returns null when the file is absent or when construction throws for any reason, including a
     * signature mismatch.
     */
    public static final PluginLoader loadApk(Context context, String apkPath, ClassLoader parent) {
        File apk = new File(apkPath);
        if (apk.exists()) {
            try {
                return new ApkPluginLoader(context, apkPath, parent);
            } catch (Exception e) {
                if (LogFacade.isLoggable("ApkPluginLoader", 5)) {
                    LogFacade.info("ApkPluginLoader", "Load APK plug-in: " + apkPath, e);
                }
            }
        } else if (LogFacade.isLoggable("ApkPluginLoader", 3)) {
            LogFacade.debug("ApkPluginLoader", "APK plug-in '" + apkPath + "' doesn't exist");
        }
        return null;
    }

    /**
     * Instantiates the plug-in's ConcretePluginCompatibility class by its fixed name and compares
     * the versions it reports against the cached host version.
     */
    private static ClassLoader checkCompatibility(Context context, ClassLoader classLoader) throws IllegalAccessException, InstantiationException {
        try {
            // Must run before the comparison, since appVersion is read directly below.
            ensureAppVersion(context);
            Class<?> pcClass = classLoader.loadClass("com.zenrivio.plugin.ConcretePluginCompatibility");
            PluginCompatibility pc = (PluginCompatibility) pcClass.newInstance();
            String targetVer = pc.getTargetAppVersion();
            String requiredVer = pc.getRequiredAppVersion();
            if ((appVersion < parseVersionCode(requiredVer)) && (parseVersionCode(targetVer) < 0)) {
                throw new UnsupportedClassVersionError("targetVer = " + targetVer + ", requiredVer = " + requiredVer);
            }

        } catch (ClassNotFoundException e) {
            classLoader = null;
        }
        return classLoader;
    }

    /**
     * For example ("APK", "com.example.p", 7) gives "APK_com.example.p_7", so the same package
     * loaded both ways gets two different ids.
     */
    protected static String buildPluginId(String type, String pkgName, int pkgVer) {
        return new StringBuilder(32).append(type).append('_').append(pkgName).append('_').append(pkgVer).toString();
    }

    /**
     * Reads the host's versionName only while the cache is still zero; a failed lookup is logged
     * and retried on the next call.
     */
    private static final void ensureAppVersion(Context context) {
        if (appVersion == 0) {
            try {
                PackageManager pm = context.getPackageManager();
                String pkgName = context.getPackageName();
                PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
                appVersion = parseVersionCode(pkgInfo.versionName);
            } catch (Exception e) {
                LogFacade.info("ApkPluginLoader", "ensureAppVersion()", e);
            }

        }
    }

    /**
     * Any failure is logged and turned into null; a package that is not installed is logged
     * separately at the lower level.
     */
    public static final PluginLoader loadApp(Context context, String pkgName, ClassLoader parent) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 64);
            ApkPluginLoader pl = new ApkPluginLoader(context, pkgInfo, parent);
            return pl;
        } catch (PackageManager.NameNotFoundException e) {
            if (LogFacade.isLoggable("ApkPluginLoader", 3)) {
                LogFacade.debug("ApkPluginLoader", "APP plug-in '" + pkgName + "' doesn't exist");
            }
        } catch (Exception e) {
            if (LogFacade.isLoggable("ApkPluginLoader", 5)) {
                LogFacade.info("ApkPluginLoader", "Load APP plug-in: " + pkgName, e);
            }
        }
        return null;
    }

    /**
     * Optimized dex output goes to the host's private "extdex" directory, which getDir creates if
     * needed; no native library path is given.
     */
    protected static ClassLoader createDexLoader(Context context, String apkPath, ClassLoader parent) {
        File dir = context.getDir("extdex", 0);
        return new DexClassLoader(apkPath, dir.getAbsolutePath(), null, parent);
    }

    // Maps the host's resource ids to the plug-in's ids, matched by resource type and name.
    private static final SparseIntArray buildResourceIdMap(Context context, String apkPackageName, ClassLoader pluginLoader) {
        // Keys are host ids and values are plug-in ids, so a lookup starts from an id the host
        // knows.
        SparseIntArray map = new SparseIntArray();
        try {
            Resources res = context.getResources();
            String appPkgName = context.getPackageName();
            // Each nested class of the plug-in's R, such as drawable or string, names a resource
            // type, and its fields name the resources of that type.
            Class<?> r = pluginLoader.loadClass(apkPackageName + ".R");
            Class<?>[] rClazzes = r.getClasses();
            for (Class<?> clazz : rClazzes) {
                String resType = clazz.getSimpleName();
                Field[] rFields = clazz.getFields();
                for (Field field : rFields) {
                    // Only int fields are single resource ids; array fields such as styleable
                    // entries are skipped.
                    if (int.class.equals(field.getType())) {
                        String resName = field.getName();
                        int resId = res.getIdentifier(resName, resType, appPkgName);
                        // getIdentifier returns 0 when the host has no resource of that type and
                        // name, so unmatched plug-in resources are left out of the map but still
                        // logged.
                        if (resId != 0) {
                            map.put(resId, field.getInt(null));
                        }
                        if (LogFacade.isLoggable("ApkPluginLoader", 3)) {
                            LogFacade.debug("ApkPluginLoader", "Mapping resource " + apkPackageName + "@" + resType + "/" + resName + " to 0x" + Integer.toHexString(resId));
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogFacade.info("ApkPluginLoader", "getResouceIdMap()", e);
        }
        return map;
    }

    @Override
    public PluginResourceProvider createResources(Resources resources) {
        // Combines an asset manager over the plug-in APK with the host resources and the id map
        // built at construction.
        return new ApkResources(AssetManagerProxy.createAssetManager(this.apkPath), resources, this.resourceIdMap);
    }

    @Override
    public String getPluginId() {
        return this.pluginId;
    }

    @Override
    public ClassLoader getClassLoader() {
        return this.classLoader;
    }
}
