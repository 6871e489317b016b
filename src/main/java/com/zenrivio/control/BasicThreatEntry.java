/*
 * Holds only the infected item that ThreatUtils.buildInfectedItem builds from a scan threat, with
 * no risk or reputation data.
 */
package com.zenrivio.control;

import android.content.Context;

import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.mdm.connmgr.InfectedItem;

/**
 * Threat entry that only contains an infected item.
 */
public class BasicThreatEntry implements ThreatEntry {
    /**
     * Stays null when the threat's object type is not an app, file, SMS or MMS.
     */
    public InfectedItem infectedItem = null;

    public BasicThreatEntry(Context context, Threat threat) {
    	infectedItem = ThreatUtils.buildInfectedItem(context, threat);
    }
}
