/*
 * Static helpers that read installed-package data through a PackageManager and apply it to views
 * or to lists of AppData. Label and icon lookups are keyed by package name. When a label lookup
 * fails it falls back to a single space. When an icon is missing the view is left unchanged.
 * setAppNames changes the list it is given in place, filling in names and removing entries that
 * cannot be resolved.
 */
package com.zenrivio.ap.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.intel.android.logging.LogFacade;
import com.zenrivio.utils.AppIconLoader;

import java.util.List;

public class AppUiUtils {

    /**
     * The PackageManager argument is not used; the icon comes from AppIconLoader using only the
     * context and package name.
     */
    public static Drawable loadAppIcon(Context context, PackageManager pm, String pkgName) {
        return AppIconLoader.loadIcon(context, pkgName);
    }

    public static CharSequence getAppLabel(PackageManager pckMgr, String pkgName) {
        ApplicationInfo aInfo = null;
        // A package that is not found gets this single-space label, so callers receive a non-null
        // value.
        CharSequence label = " ";
        try {
            aInfo = pckMgr.getApplicationInfo(pkgName, 0);
            label = aInfo.loadLabel(pckMgr);
        } catch (final NameNotFoundException e) {
            if (LogFacade.isLoggable("UIUtil", Log.WARN)) {
                LogFacade.info("UIUtil", "Cannot find the application info of " + pkgName, e);
            }
        }
        return label;
    }

    public static void setAppIcon(Context context, ImageView imgAppIcon, String pkgName) {
        final Drawable icon = AppIconLoader.loadIcon(context, pkgName);
        // A null icon leaves whatever image the view already shows.
        if (icon != null) {
            imgAppIcon.setImageDrawable(icon);
        }
    }

    public static void setAppNames(PackageManager pckMgr, List<AppData> toSet) {
        if ((null != toSet) && (toSet.size() > 0)) {
            CharSequence name = null;
            AppData data = null;
            ApplicationInfo ai = null;
            // Walking from the end lets remove(i - 1) drop an entry without shifting the ones
            // still to visit; for a list of 3 the indexes visited are 2, 1, 0.
            for (int i = toSet.size(); i > 0; i--) {
                data = toSet.get(i - 1);
                if (data == null) {
                    // Null entries are removed rather than skipped, so the list holds only
                    // resolvable entries afterward.
                    toSet.remove(i - 1);
                    if (LogFacade.isLoggable("UIUtil", Log.ERROR)) {
                        LogFacade.error("UIUtil", "setAppName() index:" + i + " data is null, remove this from list");
                    }
                    continue;
                }

                try {
                    ai = pckMgr.getApplicationInfo(data.pkgName, 0);
                    name = ai.loadLabel(pckMgr);
                    // A null label leaves the existing appName as it is.
                    if ((null != name)) {
                        data.appName = name.toString();
                    }
                } catch (Exception e) {
                    LogFacade.verbose("UIUtil", "*** AA Exception ***", e);
                    // Any exception here, not only a missing package, removes the entry from the
                    // caller's list.
                    toSet.remove(i - 1);

                    if (LogFacade.isLoggable("UIUtil", Log.ERROR)) {
                        LogFacade.error("UIUtil", "setAppName() index:" + i + " app name is null, remove this from list");
                    }
                }
            }
        }
    }

    public static boolean isCurrentPackage(Context context, String pkgName) {
        // A null pkgName gives false, since String.equals(null) is false.
        return context.getPackageName().equals(pkgName);
    }

    public static boolean isAppInstalled(PackageManager packageManager, String pkgName) {
        boolean isInstalled = false;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which leaves isInstalled false.
            PackageInfo info = packageManager.getPackageInfo(pkgName, 0);
            if (info != null) {
                isInstalled = true;
            }
        } catch (NameNotFoundException e) {
            if (LogFacade.isLoggable("UIUtil", Log.WARN)) {
                LogFacade.warn("UIUtil", "isAppExist false package name is  + " + pkgName);
            }
        }
        return isInstalled;
    }
}
