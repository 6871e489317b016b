/*
 * Collects identity data about installed Android packages: basic metadata, a SHA-256 of the
 * package file, SHA-256 hashes of its classes*.dex entries, and developer ids hashed from
 * signing-certificate public keys. Callers get one shared instance through getInstance. The
 * hashing methods share one 8 KB buffer and are guarded by the object's monitor. Callers must call
 * open before getPackageSha256, getDexHashes or getDeveloperIds, which return null while the
 * buffer is absent, and must pair each open with close.
 */
package com.zenrivio.cloudscan.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.intel.android.logging.Analyzer;
import com.intel.android.logging.LogFacade;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AppInfoGenerator {
    private static final String TAG = "AppInfoGenerator";
    private Context context;
    /**
     * Number of open calls not yet matched by close; buffer exists only while this is above zero.
     */
    private int bufCount = 0;
    /**
     * Shared read buffer for streaming file and zip data into digests and for decoded key bytes;
     * null until open.
     */
    private byte[] buffer;
    private static volatile AppInfoGenerator instance;
    /**
     * Keeps the application context so the singleton does not hold the possibly shorter-lived
     * context of its first caller.
     */
    private AppInfoGenerator(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns the installed version code, or -1 when the package manager does not know the
     * package.
     */
    static int getVersionCode(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        int versionCode = -1;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed: keep -1
        }
        return versionCode;
    }
    /**
     * Decodes hex digit pairs into buffer from index 0 and returns the byte count; e.g. "0a1f"
     * writes 0x0a, 0x1f and returns 2. When buffer is shorter than half the input, nothing is
     * written and 0 is returned. A trailing odd digit is ignored, and a non-hex pair makes
     * parseInt throw NumberFormatException.
     */
    private int hexToBytes(String hexInput, byte[] buffer) {

        StringBuffer sb = new StringBuffer(2);
        int bytecount = 0;
        if (!(buffer.length >= hexInput.length() / 2)) {
            return bytecount;
        }

        for (int i = 0; i < hexInput.length() - 1; i += 2) {

            // grab the hex in pairs
            sb.insert(0, hexInput.charAt(i));
            sb.insert(1, hexInput.charAt(i + 1));
            int value = Integer.parseInt(sb.toString(), 16);

            // convert hex to byte
            buffer[bytecount] = (byte) value;
            // Empties the builder so the next pair is inserted at positions 0 and 1 again.
            sb.delete(0, 2);
            bytecount++;
        }
        return bytecount;
    }
    /**
     * Lazily creates the instance with double-checked locking; the volatile field publishes the
     * fully built object to other threads. Only the first call's context is used.
     */
    public static AppInfoGenerator getInstance(Context context) {
        if (instance == null) {
            synchronized (AppInfoGenerator.class) {
                if (instance == null) {
                    instance = new AppInfoGenerator(context);
                }
            }
        }
        return instance;
    }
    /**
     * Returns 1 for apps flagged FLAG_SYSTEM and 2 for every other app.
     */
    private int getSourceType(PackageInfo info) {
        return (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM ? 1 : 2;
    }
    /**
     * Streams the file through SHA-256 in buffer-sized chunks and returns 64 lowercase hex digits,
     * or null on any failure such as a missing file. The stream is closed in every case.
     */
    private String getFileSha256(String filePath) {
        InputStream fis = null;
        String result = null;
        byte[] hashBytes;
        try {
            int numRead;
            long id = Analyzer.start("Generate app hash");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            fis = new FileInputStream(filePath);
            while ((numRead = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, numRead);
            }
            hashBytes = digest.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < hashBytes.length; i++) {
                // Adding 0x100 forces three hex digits so substring(1) yields a zero-padded pair:
                // 0x0A becomes 0x10A, "10a", then "0a".
                sb.append(Integer.toHexString((hashBytes[i] & 0xFF) + 0x100).substring(1));
            }
            Analyzer.stop("Generate app hash", id);
            result = sb.toString();
        } catch (Exception e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {

                }
            }
        }
        return result;
    }
    /**
     * Skips characters up to the first letter or digit and returns the rest; e.g. ": 00ab" gives
     * "00ab". The scan stops at the last index, and reaching it returns "", so a lone final
     * alphanumeric is dropped too. An empty input makes charAt throw
     * StringIndexOutOfBoundsException.
     */
    private String trimLeadingNonAlnum(String str) {
        int startPos = 0;

        final int length = str.length() - 1;

        for (; !(startPos == length || Character.isLetterOrDigit(str.charAt(startPos))); startPos++)
            ;
        if (!(startPos < length)) {
            return "";
        } else {
            return str.substring(startPos, length + 1);
        }

    }

    /**
     * Keeps the prefix before the first non-alphanumeric character counted from the start, e.g.
     * "00ab12\n x" gives "00ab12". If none appears before the last index, the whole string is
     * returned, including its last character. An empty input throws at charAt(0).
     */
    private String trimTrailingNonAlnum(String str) {
        int endPos = 0;
        final int length = str.length() - 1;
        for (; !(endPos == length || !Character.isLetterOrDigit(str.charAt(endPos))); endPos++)
            ;

        if (endPos < length) {
            return str.substring(0, endPos);
        } else {
            return str;
        }
    }
    /**
     * Needs no buffer, so it works without open.
     */
    AppInfo toAppInfo(PackageInfo info) {
        AppInfo appInfo = new AppInfo();
        appInfo.packageName = info.packageName;
        appInfo.fileSize = getFileSize(info.applicationInfo.sourceDir);
        appInfo.versionCode = info.versionCode;
        appInfo.versionName = info.versionName;
        appInfo.sourceType = getSourceType(info);
        return appInfo;
    }
    /**
     * Returns a SHA-256 hex hash for each matching zip entry in the package file, in entry order.
     * Returns null when preconditions fail or the package is not found, and an empty list when no
     * entry matches.
     */
    synchronized LinkedList<AppInfo.DexHash> getDexHashes(String pkgName) {// NOSONAR
        InputStream fis = null;
        LinkedList<AppInfo.DexHash> result = null;
        if (context == null || pkgName == null || pkgName.length() == 0 || buffer == null) {
            return result;
        }
        ZipFile zip = null;
        LinkedList<AppInfo.DexHash> dexArray = new LinkedList<AppInfo.DexHash>();
        boolean entryFound = false;
        PackageInfo pkgInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return result;
            }
            pkgInfo = pm.getPackageInfo(pkgName, 0);
        } catch (Exception e) {
            if (LogFacade.isLoggable(TAG, 6)) {
                LogFacade.warn(TAG, "Looking for package <" + pkgName + "> exception.", e);
            }
        }

        // The lookup failure above is only logged, so an unknown package is caught here and
        // reported as null rather than as an empty list.
        if (pkgInfo == null) {
            if (LogFacade.isLoggable(TAG, 3)) {
                LogFacade.debug(TAG, "1.1. Can not get packageInfo for: " + pkgName);
            }
            return result;
        }

        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.debug(TAG, "2. package path " + pkgInfo.applicationInfo.sourceDir);
        }
        String filePath = pkgInfo.applicationInfo.sourceDir;

        try {
            zip = new ZipFile(filePath);
            Enumeration<?> enu = zip.entries();
            String name = null;
            ZipEntry zipentry = null;
            while (enu.hasMoreElements()) {
                zipentry = (ZipEntry) enu.nextElement();
                name = zipentry.getName();
                // Matches classes.dex, classes2.dex and so on; the test is on the full entry name,
                // so an entry inside a folder does not match.
                if (name.startsWith("classes") && name.endsWith(".dex"))  {
                    fis = zip.getInputStream(zipentry);
                    entryFound = true;
                    int numRead;
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    while ((numRead = fis.read(buffer)) > 0) {
                        digest.update(buffer, 0, numRead);
                    }
                    byte messageDigest[] = digest.digest();
                    // Create Hex String
                    StringBuffer sb = new StringBuffer();
                    // Formats the digest as an unsigned number zero-padded to twice the byte count
                    // (64 digits for SHA-256), so leading zero bytes are kept.
                    String hashNumber = String.format("%0" + (messageDigest.length * 2) + 'x', new BigInteger(1, messageDigest));
                    sb.append(hashNumber);
                    dexArray.add(new AppInfo.DexHash(name, sb.toString()));
                    if (fis != null) {
                        fis.close();
                        // Clearing the reference stops the finally block from closing this stream
                        // a second time.
                        fis = null;
                    }
                }
            }
        } catch (Exception e) {
            // a failure ends the scan of the remaining entries
            if (LogFacade.isLoggable(TAG, 6)) {
                LogFacade.warn(TAG, "3.1 exception...", e);
            }

        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (zip != null) {
                    zip.close();
                }
            } catch (Exception e) {
                if (LogFacade.isLoggable(TAG, 6)) {
                    LogFacade.warn(TAG, "3.2 zip.close() exception...", e);
                }
            }
        }
        // Hashes gathered before an exception are still returned, so the list may be partial.
        result = dexArray;
        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.debug(TAG, "4. entryFoundFlag: " + entryFound);
        }


        return result;
    }
    /**
     * Registers one more user of the shared buffer and allocates it on first use.
     */
    public synchronized void open() {
        ++bufCount;
        if (buffer == null) {
            buffer=new byte[8 * 1024];
        }
        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.debug(TAG, "open mBufCount = " + bufCount);
        }
    }
    /**
     * Hashes the package file found through the package manager; returns null when preconditions
     * fail, the package is unknown or hashing fails.
     */
    synchronized String getPackageSha256(String pkgName) {
        if (context == null || pkgName == null || pkgName.length() == 0 || buffer == null) {
            return null;
        }
        String hashSha = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
            hashSha = getFileSha256(pkgInfo.applicationInfo.sourceDir);
        } catch (Exception e) {
        }
        return hashSha;
    }
    /**
     * Releases one use without letting the count go below zero. At zero the buffer is dropped, and
     * the hashing methods return null until open is called again.
     */
    synchronized void close() {
        if (bufCount > 0) {
            --bufCount;
        }
        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.debug(TAG, "close mBufCount = " + bufCount);
        }
        if (bufCount == 0) {
            buffer = null;
        }
    }
    /**
     * For each signing certificate, takes the hex digits of the public key from its toString text,
     * decodes them and adds the SHA-256 hex of those bytes. Returns null when preconditions fail
     * and an empty list when the lookup fails. Certificates that do not parse or have no
     * recognised marker are skipped.
     */
    synchronized ArrayList<String> getDeveloperIds(String packageName) { // NOSONAR
        if (context == null || packageName == null || packageName.length() == 0 || buffer == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        ArrayList<String> result = new ArrayList<String>();
        PackageInfo pkgInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            pkgInfo = pm.getPackageInfo(packageName,PackageManager.GET_SIGNATURES);
        } catch (Exception e) {
            LogFacade.debug(TAG, "getDeveloperId()", e);
            return result;
        }
        if (pkgInfo != null && pkgInfo.signatures != null && pkgInfo.signatures.length > 0) {
            Signature[] signatures = pkgInfo.signatures;

            for (Signature signature : signatures) {
                try {
                    if (signature != null) {
                        X509Certificate cert;
                        byte[] cByte = signature.toByteArray();
                        InputStream input = null;

                        try {
                            input = new ByteArrayInputStream(cByte);
                            CertificateFactory cf = CertificateFactory.getInstance("X509");
                            cert = (X509Certificate) cf.generateCertificate(input);
                        } catch (Exception e) {
                            LogFacade.debug(TAG, "getDeveloperId()", e);
                            // Skips this certificate; the finally block still closes its stream
                            // first.
                            continue;
                        } finally {
                            if (input != null) {
                                try {
                                    input.close();
                                } catch (Exception ex) {
                                }
                            }
                        }
                        if (cert != null && cert.getPublicKey() != null && cert.getSigAlgName() != null) {
                            String fullKey = cert.getPublicKey().toString();
                            int start = -1;
                            // For DSA signature algorithms the digits start after the first ':'
                            // or, if the text contains '{', after the first '='. Otherwise they
                            // start right after the word modulus.
                            if (cert.getSigAlgName().toUpperCase().contains("DSA")) {
                                if (!fullKey.contains("{")) {
                                    start = fullKey.indexOf(":");
                                } else {
                                    start = fullKey.indexOf("=");
                                }
                                if (start != -1) {
                                    start++;
                                }

                            } else {
                                start = fullKey.indexOf("modulus");
                                if (start != -1) {
                                    start += ("modulus".length());
                                }
                            }
                            if (start == -1) {
                                if (LogFacade.isLoggable(TAG, 4)) {
                                    LogFacade.info(TAG, "getDeveloperId() invalid format fullKey" + fullKey);
                                }
                                continue;
                            }
                            // For key text such as "modulus: 00ab12\n exponent", start points at
                            // ": 00ab12…". The leading trim gives "00ab12\n…" and the trailing cut
                            // leaves "00ab12".
                            fullKey = fullKey.substring(start);
                            fullKey = trimLeadingNonAlnum(fullKey);
                            fullKey = trimTrailingNonAlnum(fullKey);
                            if (LogFacade.isLoggable(TAG, 4)) {
                                LogFacade.info(TAG, "Get devId for: Package: " + packageName + ". SigAlg: " + cert.getSigAlgName());
                            }
                            try {
                                hexToBytes(fullKey, buffer);
                                MessageDigest hash = MessageDigest.getInstance("SHA-256");
                                // Hashes half the hex length in bytes from the start of buffer: 3
                                // bytes for "00ab12".
                                hash.update(buffer, 0, fullKey.length() / 2);
                                byte[] digestByte = hash.digest();
                                // One builder is reused across certificates, so it is emptied
                                // before each digest.
                                sb.setLength(0);
                                for (int i = 0; i < digestByte.length; i++) {
                                    sb.append(Integer.toHexString((digestByte[i] & 0xFF) + 0x100).substring(1));
                                }
                                result.add(sb.toString());
                            } catch (Exception e) {
                                LogFacade.debug(TAG, "getDeveloperId()", e);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        return result;
    }
    /**
     * Returns null when the package is not installed; uses no shared buffer.
     */
    public AppInfo getAppInfo(String packageName) {
        PackageManager pm = context.getPackageManager();
        AppInfo appInfo = null;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            appInfo = toAppInfo(info);
        } catch (PackageManager.NameNotFoundException e) {
            LogFacade.debug(TAG, "getAppInfo()", e);
        }
        return appInfo;
    }

    /**
     * A missing file yields 0 from File.length, and a null path throws inside the try and also
     * yields 0.
     */
    long getFileSize(String packageFile) {
        long fileSize = 0;
        try {
            File f = new File(packageFile); //NOSONAR
            fileSize = f.length();
        } catch (Exception e) {
            LogFacade.debug(TAG, "getFileSize()", e);
        }
        return fileSize;
    }

}
