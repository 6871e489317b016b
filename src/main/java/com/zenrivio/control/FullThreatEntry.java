/*
 * Builds from a scan threat the infected item, the risk info and, for app items only, a reputation
 * score, using ThreatUtils for the first two. The no-argument constructor leaves all three fields
 * null so a caller can fill them in.
 */
package com.zenrivio.control;

import android.content.Context;

import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.mdm.connmgr.InfectedItem;

/**
 * Contains a full threat entry: an infected item and all the
 * threat information necessary for platform callbacks.
 */
public class FullThreatEntry implements ThreatEntry {     
    public InfectedItem infectedItem = null;
    public com.zenrivio.mdm.connmgr.RiskInfo riskInfo = null;
    public com.zenrivio.mdm.connmgr.Reputation reputation = null;
    
    public FullThreatEntry() {
    }

    public FullThreatEntry(Context context, Threat threat) {
    	infectedItem = ThreatUtils.buildInfectedItem(context, threat);
    	// The risk level comes from the threat type, and unmatched types fall back to 1.
    	riskInfo = ThreatUtils.buildRiskInfo(threat);
    	
        // type 2 is an app item
        if (context != null && infectedItem != null &&
            2 == infectedItem.getType()) {
            
            // The reputation is read only for app items; file and message threats keep a null
            // reputation.
            String mcRepRating = threat.getMeta("ThreatMeta.McRepRating");

            if (mcRepRating != null) {
                try {
                    // A non-numeric value throws NumberFormatException, which is ignored, so the
                    // reputation stays null.
                    int score = Integer.parseInt(mcRepRating);
                    // A score of 0 is treated as no reputation, so the field stays null.
                    if (score != 0) {
                        reputation = new com.zenrivio.mdm.connmgr.Reputation(score);
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
    }
}
