/*
 * Moves infections stored in an older SQLite database named INFECTIONDB into ThreatManager, then
 * removes the old data. Each row's class, obj and malware columns are read through a read-only
 * handle, and rows whose class names a known app or file scan type become Threat objects added to
 * ThreatManager; rows that cannot be built are skipped. The table is then dropped through a
 * read-write handle, and the database file is deleted where the platform allows it. migrate
 * swallows every exception, so a failed migration reports nothing to the caller.
 */
package com.zenrivio.vsm.core.threat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.intel.android.logging.LogFacade;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.engine.Infection;

import java.io.File;

public final class LegacyInfectionMigrator {

    /**
     * Minimal ScanObj carrying only a content type, a URI and a display name, which are all that
     * createThreat reads; the data accessors throw since no content is held.
     */
    private static class NamedScanObj extends ScanObj {
        private final String packageName;
        private final String displayName;

        public NamedScanObj(String type, String packageName, String displayName) {
            super(type);
            this.packageName = packageName;
            this.displayName = displayName;
        }

        @Override
        public DataType getDataType() {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getDataBytes() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getDataPath() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getObjName() {
            return displayName;
        }

        /**
         * The URI is the package name for apps or the file name for files, and it becomes the
         * Threat's uri.
         */
        @Override
        public String getUri() {
            return packageName;
        }
    }

    private static final String DB_NAME = "INFECTIONDB";
    private static final String TAG = "LegacyInfectionDbMigrator";
    private static final String TABLE_NAME = "infection";

    /**
     * Example: "pkg.name:My App" splits at the first colon into package pkg.name and display name
     * My App. Text without a colon is taken as the package name, with its label looked up from
     * PackageManager and the text itself used when the lookup fails. Null input gives null.
     */
    private static ScanObj buildAppScanObj(Context context, String obj) {
        if (obj == null) {
            return null;
        }
        try {
            final String packageName;
            String displayName;
            final int index = obj.indexOf(":");
            if (index < 0) {
                // Couldn't parse out the package name/display name so treat it
                // as a package name and try to get the display name
                packageName = obj;
                try {
                    final PackageManager packageManager = context.getPackageManager();
                    final PackageInfo packageInfo = packageManager.getPackageInfo(obj, 0);
                    displayName = packageInfo == null ? obj : packageInfo.applicationInfo
                            .loadLabel(packageManager).toString();
                } catch (Exception e) {
                    displayName = obj;
                }
            } else {
                packageName = obj.substring(0, index);
                displayName = obj.substring(index + 1);
            }

            return new NamedScanObj(ContentType.APP.getTypeString(), packageName, displayName);
        } catch (Exception e) {
            return null;
        }
    }

    private static Threat buildThreat(Context context, String objClass, String obj, String malware) {
        ScanObj scanObj = null;
        // Only two legacy class names are mapped, one to app objects and one to file objects; any
        // other class is logged as a warning and yields null.
        if (objClass.equals("com.zenrivio.vsmandroid.PackageScanObj")) {
            scanObj = buildAppScanObj(context, obj);
        } else if (objClass
                .equals("com.zenrivio.vsm.ext.extensions.partner.modules.scanner.FileBaseScanObj")) {
            scanObj = buildFileScanObj(context, obj);
        } else {
            if (LogFacade.isLoggable(TAG, 5)) {
                LogFacade.warn(TAG, "Infection Class not supported: " + objClass);
            }
        }

        if (scanObj == null) {
            return null;
        }

        Infection infection = parseInfection(malware);
        if (infection == null) {
            return null;
        }

        return createThreat(scanObj, infection);
    }

    private static Threat createThreat(ScanObj scanObj, Infection infection) {
        Threat.Type type;
        // Legacy type codes 1 to 8 and 10 to 12 map to the same Threat types as
        // ThreatTypes.toThreatType, and 9 or any unknown code falls back to Malware.
        switch (infection.getType()) {
            case 1:
                type = Threat.Type.Malware;
                break;
            case 2:
                type = Threat.Type.Spam;
                break;
            case 3:
                type = Threat.Type.PUP;
                break;
            case 4:
                type = Threat.Type.Phishing;
                break;
            case 5:
                type = Threat.Type.Virus;
                break;
            case 6:
                type = Threat.Type.Trojan;
                break;
            case 7:
                type = Threat.Type.Exploit;
                break;
            case 8:
                type = Threat.Type.Suspicious;
                break;
            case 10:
                type = Threat.Type.Ransomware;
                break;
            case 11:
                type = Threat.Type.PUP_ADWARE;
                break;
            case 12:
                type = Threat.Type.PUP_SPYWARE;
                break;
            default:
                type = Threat.Type.Malware;
        }

        // The infection path goes in the slot where ThreatTypes.buildThreat passes its evidence,
        // and Integer.MIN_VALUE goes in its category slot.
        return Threat.create(scanObj.getContentType(), scanObj.getUri(), type, infection.getName(),
                infection.getVariant(), infection.getPath(), Integer.MIN_VALUE,
                scanObj.getObjName());
    }

    /**
     * Files use the stored name as both URI and display name; context is not consulted.
     */
    private static ScanObj buildFileScanObj(Context context, String fileName) {
        return new NamedScanObj(ContentType.FILE.getTypeString(), fileName, fileName);
    }

    // Parses a colon separated legacy infection record with five fields
    private static Infection parseInfection(String malware) {
        if (malware == null) {
            return null;
        }
        try {
            // Fields in order are variant, threat name, type code, time-ignored value and path;
            // only the first four colons split, so the path keeps any later colons. Example:
            // "v1:Bad:6:0:/a:b" gives variant v1, name Bad, type 6, time 0 and path /a:b. An empty
            // name becomes null, while a missing colon or a non-numeric number yields null.
            int index = malware.indexOf(":");
            if (index < 0) {
                return null;
            }
            String variant = malware.substring(0, index);

            int start = index + 1;
            index = malware.indexOf(":", start);
            if (index < 0) {
                return null;
            }
            String threatName = index > start ? malware.substring(start, index) : null;

            start = index + 1;
            index = malware.indexOf(":", start);
            if (index < 0) {
                return null;
            }
            String threatTypeString = malware.substring(start, index);

            start = index + 1;
            index = malware.indexOf(":", start);
            if (index < 0) {
                return null;
            }
            String timeIgnoredString = malware.substring(start, index);

            String path = malware.substring(index + 1);

            if (variant == null || timeIgnoredString == null || threatTypeString == null) {
                return null;
            }

            return new Infection(path, variant, threatName, Integer.parseInt(timeIgnoredString),
                    Integer.parseInt(threatTypeString), 32);
        } catch (Exception ifEx) {
            // Unable to parse out the Infection values so just return null
            return null;
        }
    }

    public static void migrate(Context context) {
        try {
            migrateLegacyDb(context.getApplicationContext());
        } catch (Exception ex) {
            // Migration failures are ignored
        }
    }

    @SuppressLint("NewApi")
    private static void migrateLegacyDb(Context context) {
        // A missing file means nothing was stored or an earlier run already deleted it, so the
        // method returns at once.
        final File dbFile = context.getDatabasePath(DB_NAME);
        if (!dbFile.exists()) {
            LogFacade.info(TAG, "No legacy infection db found. No need to migrate.");
            return;
        }

        SQLiteDatabase db;
        try {
            // open read only to ensure we don't alter anything
            db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException sqlEx) {
            // A failed read-only open returns and leaves the file in place, so a later call tries
            // again.
            return;
        }

        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.info(TAG, "Legacy infection db found at " + dbFile.getAbsolutePath());
        }

        Cursor dbCursor = null;
        try {
            dbCursor = db.rawQuery("SELECT " + "class" + "," + "obj" + "," + "malware" + " FROM "
                    + "infection", null);

            // On an empty result the cursor already counts as after the last row, so the loop body
            // never runs.
            dbCursor.moveToFirst();
            while (!dbCursor.isAfterLast()) {
                String objClass = dbCursor.getString(dbCursor.getColumnIndex("class"));
                String obj = dbCursor.getString(dbCursor.getColumnIndex("obj"));
                String malware = dbCursor.getString(dbCursor.getColumnIndex("malware"));

                // Each row is converted on its own, so a row that cannot be built skips only that
                // infection.
                Threat threat = buildThreat(context, objClass, obj, malware);
                // inject into new infection db
                if (threat != null) {
                    ThreatManager.getInstance().addThreat(threat);
                }

                dbCursor.moveToNext();
            }
        } finally {
            if (dbCursor != null) {
                dbCursor.close();
            }
        }

        db.close();

        // delete the Infection table
        try {
            db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException sqlEx) {
        }
        // The table is dropped before the file is deleted, so the legacy rows are gone even where
        // file deletion is not possible.
        db.execSQL("DROP TABLE " + TABLE_NAME);
        db.close();

        // if we can, delete the entire database
        try {
            // NoSuchMethodError is caught as well because deleteDatabase exists only on newer
            // Android API levels, which is also why the NewApi lint check is suppressed on this
            // method.
            SQLiteDatabase.deleteDatabase(dbFile);
        } catch (Exception ex) {
            LogFacade.warn(TAG, "Exception", ex);
        } catch (NoSuchMethodError ex) {
            LogFacade.warn(TAG, "Exception", ex);
        }
    }
}
