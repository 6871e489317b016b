/*
 * Reads the kernel ARP table from /proc/net/arp and remembers the first MAC address seen for each
 * IP, so a later scan that finds a different MAC for the same IP counts as a collision. Only a
 * collision on the current DHCP gateway address raises a local broadcast, and only when
 * StateManager neither asks to ignore ARP issues nor whitelists either MAC. The table, the context
 * and the broadcast counter are static, so every instance shares them. Constructing any instance
 * clears the shared table and wipes what earlier scans learned, so collisions show up only when
 * scanArpTable is called again later.
 */
package com.zenrivio.wifiprotection;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import com.intel.android.logging.LogFacade;
import com.zenrivio.wsstorage.StateManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ArpMonitor {
    private static final String logTag = ArpMonitor.class.getSimpleName();
        
    /**
     * Keeps at most 100 IP-to-MAC entries. When a put makes the size 101, the entry inserted first
     * is evicted, and its IP is treated as new on the next scan.
     */
    private static LinkedHashMap<String,String>  arpTable = new LinkedHashMap<String,String> () {
        private static final long serialVersionUID = -1631147581567215494L;            
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 100;
        }            
    };
    private String gatewayIp = null;
    private WifiManager wifiManager = null;
    private static Context appContext = null;
    private static int broadcastCount = 0;

    private String intToIpString(int ip) {
        return Integer.toString(ip & 0xFF) + "." +
                Integer.toString((ip >>>= 8) & 0xFF) + "." +
                Integer.toString((ip >>>= 8) & 0xFF) + "." +
                Integer.toString((ip >>>= 8) & 0xFF);
    }

    public ArpMonitor() {
        clearArpTable();
        LogFacade.debug(logTag, "created Map and ARP table");
    }

    public void clearArpTable() {
        arpTable.clear();
    }

    public void scanArpTable(Context context) throws IOException {
        appContext = context;
        String line;
        BufferedReader br = null;
        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        boolean isBlank = true;
        // Process the ARP table
        if (null != wifiManager) {
            // The gateway is recomputed on every scan, so collisions are judged against the
            // network connected at that moment.
            gatewayIp = intToIpString(wifiManager.getDhcpInfo().gateway);
            br = new BufferedReader(new FileReader(new File("/proc/net/arp")));
            while ((line = br.readLine()) != null) {
                isBlank = false;
                // The inner loop consumes every remaining row after the header, so the break ends
                // the scan once the table has been read.
                if (line.startsWith("IP")) {
                    // Found start of table
                    while ((line = br.readLine()) != null) {
                        // Split on one or more spaces
                        String values[] = line.split("[ ]+");
                        // Rows in /proc/net/arp hold IP address, HW type, Flags, HW address, Mask
                        // and Device, so index 0 is the IP and index 3 is the MAC.
                        String ip = values[0];
                        String mac = values[3];
                        // All-zero entries are incomplete and all-ones entries are broadcast, so
                        // neither is stored or compared.
                        if (mac.equalsIgnoreCase("00:00:00:00:00:00")
                                || mac.equalsIgnoreCase("FF:FF:FF:FF:FF:FF")) {
                            continue;
                        }
                        // The stored MAC is never overwritten on a collision. The first MAC seen
                        // stays the reference until eviction or clearArpTable.
                        if (arpTable.containsKey(ip)) {
                            String value = arpTable.get(ip);
                            if (!mac.equalsIgnoreCase(value)) {
                                if (LogFacade.isLoggable(logTag, 3)) {
                                    LogFacade.debug(logTag, "Found collision! IP:" + ip
                                            + " has MAC: " + mac + " and " + value);
                                }
                                if (ip.equalsIgnoreCase(gatewayIp)) {
                                    boolean exculeUser = false;
                                    StateManager stateMgr = StateManager.getInstance(appContext
                                            .getApplicationContext());
                                    if (stateMgr.isTemporarilyIgnoreArpIssue()
                                            || stateMgr.isAccessPointWhitelisted(mac)
                                            || stateMgr.isAccessPointWhitelisted(value)) {
                                        exculeUser = true;
                                    }
                                    if (!exculeUser) {
                                        if (LogFacade.isLoggable(logTag, 6)) {
                                            LogFacade.error(logTag,
                                                    "ARP spoofing detected in connected network, Notify User");
                                        }
                                        // connect_AP carries the MAC just read and clashed_AP the
                                        // stored one. counter is the static value before the
                                        // increment, so the first broadcast carries 0.
                                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                                                new Intent("WIFI_PROTECTION_ARP_ISSUE_DETECTED")
                                                        .putExtra("connect_AP", mac)
                                                        .putExtra("clashed_AP", value)
                                                        .putExtra("counter", broadcastCount++));
                                    }
                                }
                            }
                        } else {
                            arpTable.put(ip, mac);
                        }
                    }
                    break;
                }
            }
            // Stays true only when the file had no lines at all; a header with no rows still
            // clears it.
            if (isBlank) {
                LogFacade.error(logTag, "ARP table is blank");
            }
            br.close();
        }
    }

}
