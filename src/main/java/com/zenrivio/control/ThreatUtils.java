/*
 * Turns threats from the scan SDK into the connection-manager types: infected items, risk info,
 * and whole threats with an optional reputation. buildInfectedItem and buildThreat each branch on
 * the threat's object type and return null for types they do not support. Message threats are
 * built from MessageUtils data, and truncate caps each text field.
 */
package com.zenrivio.control;

import android.content.Context;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.mdm.connmgr.InfectedItem;
import com.zenrivio.mdm.connmgr.RiskInfo;
import com.zenrivio.vsm.message.MessageUtils;

public class ThreatUtils {
    /**
     * Equals 253, so a truncated label plus its three dots is exactly 256 characters.
     */
    private static final int TRUNCATE_LENGTH = 256 - "...".length();

	/**
	 * Builds an infected item based on the information within a threat.
	 * @param context application context.
	 * @param threat containing threat information.
	 * @return the infected item based on the threat information,
	 * or null if a failure case has been met.
	 */
	public static InfectedItem buildInfectedItem(Context context, Threat threat) {
		InfectedItem infectedItem = null;
		String objectType = threat.getInfectedObjType();
		// The comparisons here ignore case, and a null object type matches no branch, so the
		// result is null.
		if (ContentType.APP.getTypeString().equalsIgnoreCase(objectType)) {
			// type 2: app
			infectedItem = new InfectedItem(threat.getInfectedObjName(), threat.getInfectedObjID(),
					2);
		} else if (ContentType.FILE.getTypeString().equalsIgnoreCase(objectType)) {
			// type 0: file
			infectedItem = new InfectedItem(threat.getInfectedObjName(), threat.getInfectedObjID(),
					0);				
		} else if (ContentType.SMS.getTypeString().equalsIgnoreCase(objectType) ||
					ContentType.MMS.getTypeString().equalsIgnoreCase(objectType)) {
			// Each message field is capped at 256 characters before it is stored in the item.
			String address = truncate(MessageUtils.getAddress(context, threat));
			String date = truncate(MessageUtils.getDate(context, threat));
			String body = truncate(MessageUtils.getBody(context, threat));
			infectedItem = new InfectedItem(address, date, body);
		}

		return infectedItem;
	}

	/**
	 * Maps the threat type to a fixed risk number; for example, Trojan gives 6. Malware, Other and
	 * any unmatched type all give 1.
	 */
	public static RiskInfo buildRiskInfo(Threat threat) {
		int risk = 1;
		if (threat.getType().equals(com.zenrivio.dsf.scan.core.Threat.Type.Ransomware)) {
			risk = 10;
		} else if (threat.getType().equals(com.zenrivio.dsf.scan.core.Threat.Type.Exploit)) {
			risk = 7;
		} else if (threat.getType().equals(com.zenrivio.dsf.scan.core.Threat.Type.Malware)) {
			risk = 1;
		} else if (threat.getType().equals(com.zenrivio.dsf.scan.core.Threat.Type.Phishing)) {
			risk = 4;
		} else if (threat.getType().equals(com.zenrivio.dsf.scan.core.Threat.Type.Trojan)) {
			risk = 6;
		} else if (threat.getType().equals(com.zenrivio.dsf.scan.core.Threat.Type.Virus)) {
			risk = 5;
		} else if (threat.getType().equals(com.zenrivio.dsf.scan.core.Threat.Type.PUP_SPYWARE)) {
			risk = 12;
		} else if (threat.getType().equals(com.zenrivio.dsf.scan.core.Threat.Type.PUP_ADWARE)) {
			risk = 11;
		} else if (threat.getType().equals(com.zenrivio.dsf.scan.core.Threat.Type.PUP)) {
			risk = 3;
		} else if (threat.getType().equals(com.zenrivio.dsf.scan.core.Threat.Type.Spam)) {
			risk = 2;
		} else if (threat.getType().equals(com.zenrivio.dsf.scan.core.Threat.Type.Suspicious)) {
			risk = 8;
		} else if (threat.getType().equals(com.zenrivio.dsf.scan.core.Threat.Type.Other)) {
			risk = 1;
		}
		return new RiskInfo(
			threat.getName(),
			threat.getVariant(),
			risk);
	}

    /**
     * A 300-character label becomes its first 253 characters plus "...", which is 256 in total.
     * Labels of 256 characters or fewer, and null, are returned unchanged.
     */
    public static String truncate(String label) {
        if (label != null && label.length() > 256) {
            label = label.substring(0,
            			TRUNCATE_LENGTH) + "...";
        }

        return label;
    }

	/**
	 * Build a threat for callbacks based on the threat within my scan sdk.
	 * @param context application context.
	 * @param t threat within my scan sdk to build threat information with.
	 * @return threat instance containing information for callbacks,
	 * or null if an invalid case has been met.
	 */
	public static com.zenrivio.mdm.connmgr.Threat buildThreat(Context context, com.zenrivio.dsf.scan.core.Threat t) {
		com.zenrivio.mdm.connmgr.Threat transThreat = null;
		RiskInfo riskInfo = buildRiskInfo(t);
        InfectedItem infectedItem = null;
        com.zenrivio.mdm.connmgr.Reputation reputation = null;

		// Unlike buildInfectedItem, these comparisons are case-sensitive.
		if (t.getInfectedObjType() .equals(ContentType.FILE.getTypeString())) {
			infectedItem = new InfectedItem(t.getInfectedObjName(),
					 						t.getInfectedObjID(),
					 						0);
		} else if (t.getInfectedObjType() .equals(ContentType.APP.getTypeString())) {
			infectedItem = new InfectedItem(t.getInfectedObjName(),
					 						t.getInfectedObjID(),
					 						2);

	        // Only app threats get a reputation, and a value of 0 or one that does not parse as a
	        // number leaves it null.
	        String mcRepRating = t.getMeta("ThreatMeta.McRepRating");

	        if (mcRepRating != null) {
	            try {
	                int score = Integer.parseInt(mcRepRating);
	                if (score != 0) {
	                    reputation = new com.zenrivio.mdm.connmgr.Reputation(score);
	                }
	            } catch (NumberFormatException e) {
	            }
	        }
		} else if (t.getInfectedObjType() .equals(ContentType.SMS.getTypeString()) ||
					t.getInfectedObjType() .equals(ContentType.MMS.getTypeString())) {
			infectedItem = buildSmsItem(context, t);
		} else {
			// Unsupported types are only logged, leaving infectedItem null so that the method
			// returns null.
			if (LogFacade.isLoggable("ThreatUtils", Log.DEBUG)) {
				LogFacade.debug("ThreatUtils", "t.getInfectedObjType() = " + t.getInfectedObjType());
			}
		}

		// Risk info is always computed, but it is dropped when no infected item could be built.
		if (infectedItem != null) {
			transThreat = new com.zenrivio.mdm.connmgr.Threat(infectedItem, riskInfo, reputation);
		}

		return transThreat;
	}

	/**
	 * Uses the first three metadata entries, each truncated, as name, path and ID. With fewer than
	 * three entries it returns null, and buildThreat then returns null too.
	 */
	private static InfectedItem buildSmsItem(Context context, com.zenrivio.dsf.scan.core.Threat t) {
		InfectedItem smsItem = null;

		final String objMetaData[] = MessageUtils.getMetaData(context, t);
		if (objMetaData.length >= 3) {
			String infectedObjName = truncate(objMetaData[0]);
			String infectedObjPath = truncate(objMetaData[1]);
			String infectedObjId = truncate(objMetaData[2]);            		
			smsItem = new InfectedItem(infectedObjName,
									   infectedObjPath,
									   infectedObjId);
		}
		return smsItem;
	}
}
