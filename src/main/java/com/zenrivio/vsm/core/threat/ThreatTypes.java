/*
 * Converts integer threat type codes to Threat.Type and builds app Threat objects from a
 * TrustReputation. buildThreat prefers the threat type and names in the reputation's ratingInfo
 * and falls back to mapping the overall rating. It derives a synthetic malware name from the type
 * and package name when none is given, and returns null when no name results.
 */
package com.zenrivio.vsm.core.threat;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.cloudscan.scan.TrustReputation;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;

public class ThreatTypes {

    public static Threat.Type toThreatType(int type) {
        Threat.Type ttype;
        // Codes 1 to 8 and 10 to 12 each have their own type; 9, 0, negatives and any other value
        // default to Malware.
        switch (type) {
            case 1:
                ttype = Threat.Type.Malware;
                break;
            case 2:
                ttype = Threat.Type.Spam;
                break;
            case 3:
                ttype = Threat.Type.PUP;
                break;
            case 4:
                ttype = Threat.Type.Phishing;
                break;
            case 5:
                ttype = Threat.Type.Virus;
                break;
            case 6:
                ttype = Threat.Type.Trojan;
                break;
            case 7:
                ttype = Threat.Type.Exploit;
                break;
            case 8:
                ttype = Threat.Type.Suspicious;
                break;
            case 10:
                ttype = Threat.Type.Ransomware;
                break;
            case 11:
                ttype = Threat.Type.PUP_ADWARE;
                break;
            case 12:
                ttype = Threat.Type.PUP_SPYWARE;
                break;
            default:
                ttype = Threat.Type.Malware;
                break;
        }
        return ttype;
    }

    public static Threat buildThreat(Context context, final TrustReputation rep, int category) {
        final String contentType = ContentType.APP.getTypeString();
        final String uri = rep.pkgName;
        final int threatType;
        final String malwareName;
        final String variantName;

        // Calculate Threat
        if (rep.ratingInfo != null && rep.ratingInfo.threatType != -1) {
            threatType = rep.ratingInfo.threatType;
            if (!TextUtils.isEmpty(rep.ratingInfo.malwareName)) {
                malwareName = rep.ratingInfo.malwareName;
                variantName = rep.ratingInfo.variantName;
            } else {
                // With no name given, a name is synthesised, so a ratingInfo type outside 1 to 8
                // leaves it null and the method returns null.
                malwareName = makeMalwareName(rep.ratingInfo.threatType, rep.pkgName);
                variantName = null;
            }
        } else {
            // Rating 3 becomes type 8 and rating 4 becomes type 1, each with a synthesised name;
            // any other rating gives no name and so no threat.
            switch (rep.rating) {
                case 3:
                    threatType = 8;
                    malwareName = makeMalwareName(8, rep.pkgName);
                    variantName = null;
                    break;
                case 4:
                    threatType = 1;
                    malwareName = makeMalwareName(1, rep.pkgName);
                    variantName = null;
                    break;
                default:
                    threatType = 0;
                    malwareName = null;
                    variantName = null;
                    break;
            }
        }

        if (malwareName == null) {
            return null;
        }

        final String evidence = "";
        final String objName = PackageUtils.getAppName(context, rep.pkgName);

        return Threat.create(contentType, uri, toThreatType(threatType), malwareName, variantName,
                evidence, category, objName);
    }

    public static String makeMalwareName(int threatType, String pkgName) {
        // Example: type 1 gives the type name of Malware followed by the first five characters of
        // the package name's hashCode as a decimal string, counting a leading minus sign for a
        // negative hash. Types above 8, zero or negative types, and an empty or null package name
        // give null.
        if (threatType > 0 && threatType <= 8 && !TextUtils.isEmpty(pkgName)) {
            return ThreatTypes.toThreatType(threatType).getTypeName()
                    + Integer.toString(pkgName.hashCode()).substring(0, 5);
        }

        return null;
    }

}
