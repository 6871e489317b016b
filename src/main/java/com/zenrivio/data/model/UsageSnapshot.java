package com.zenrivio.data.model;

import com.google.gson.JsonObject;
import com.intel.android.logging.LogFacade;

/**
 * Byte counters for one uid and package. uid -1 with "Total" stands for all applications.
 */
public class UsageSnapshot implements Cloneable {
    private int uid;
    private String packageName;

    private long totalRx; // bytes in

    private long totalTx; // bytes out

    private long mobiRx; // bytes in via mobile network

    private long mobiTx; // bytes out via mobile network

    private long wifiRx; // bytes in via wifi

    private long wifiTx; // bytes out via wifi

    private long mobiFg; // mobile bytes used in the foreground

    private long mobiBg; // mobile bytes used in the background

    public UsageSnapshot() {
    }

    public UsageSnapshot(int uid, String packageName) {
        this.uid = uid;
        this.packageName = packageName;
    }

    /**
     * Creates the snapshot with uid -1 and name "Total", which stands for the
     * traffic of all the applications
     */
    public static UsageSnapshot createTotal() {
        return new UsageSnapshot(-1, "Total");
    }

    /**
     * @return the uid
     */
    public int getUid() {
        return uid;
    }

    /**
     * @return the packageName
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * @param totalRx the totalRx to set
     */
    public void setTotalRx(long totalRx) {
        // A value of -1 is ignored and the previous value kept. The same applies to every mobile
        // and total setter, but not to the wifi setters.
        if (totalRx != -1) {
            this.totalRx = totalRx;
        }
    }

    /**
     * @return the totalRx
     */
    public long getTotalRx() {
        return totalRx;
    }

    /**
     * @param totalTx the totalTx to set
     */
    public void setTotalTx(long totalTx) {
        if (totalTx != -1) {
            this.totalTx = totalTx;
        }
    }

    /**
     * @return the totalTx
     */
    public long getTotalTx() {
        return totalTx;
    }

    /**
     * @param mobiRx the mobiRx to set
     */
    public void setMobiRx(long mobiRx) {
        if (mobiRx != -1) {
            this.mobiRx = mobiRx;
        }
    }

    /**
     * @return the mobiRx
     */
    public long getMobiRx() {
        return mobiRx;
    }

    /**
     * @param mobiTx the mobiTx to set
     */
    public void setMobiTx(long mobiTx) {
        if (mobiTx != -1) {
            this.mobiTx = mobiTx;
        }
    }

    /**
     * @return the mobiTx
     */
    public long getMobiTx() {
        return mobiTx;
    }

    /**
     * @param mobiFg the mobiFg to set
     */
    public void setMobiFg(long mobiFg) {
        if (mobiFg != -1) {
            this.mobiFg = mobiFg;
        }
    }

    /**
     * @return the mobiFg
     */
    public long getMobiFg() {
        return mobiFg;
    }

    /**
     * @param mobiBg the mobiBg to set
     */
    public void setMobiBg(long mobiBg) {
        if (mobiBg != -1) {
            this.mobiBg = mobiBg;
        }
    }

    /**
     * @return the mobiBg
     */
    public long getMobiBg() {
        return mobiBg;
    }

    /**
     * @param wifiRx the wifiRx to set
     */
    public void setWifiRx(long wifiRx) {
        this.wifiRx = wifiRx;
    }

    /**
     * @param wifiTx the wifiTx to set
     */
    public void setWifiTx(long wifiTx) {
        this.wifiTx = wifiTx;
    }

    /**
     * @return the wifiTx
     */
    public long getWifiTx() {
        return wifiTx;
    }

    /**
     * Returns a copy of the current object
     */
    public UsageSnapshot copy() {
        // Object.clone copies every field. That is a full copy here, since the fields are
        // primitives and an immutable String. The catch cannot be reached while the class
        // implements Cloneable.
        try {
            return (UsageSnapshot) super.clone();
        } catch (CloneNotSupportedException e) {
            LogFacade.info("DataUsage", "clone: ", e);
        }
        return null;
    }

    @Override
    public String toString() {
        // JSON for logging. The wifi counters are not included.
        JsonObject builder = new JsonObject();
        builder.addProperty("uid", uid);
        builder.addProperty("packageName", packageName);
        builder.addProperty("totalRx", totalRx);
        builder.addProperty("totalTx", totalTx);
        builder.addProperty("mobiRx", mobiRx);
        builder.addProperty("mobiTx", mobiTx);
        builder.addProperty("mobiFg", mobiFg);
        builder.addProperty("mobiBx", mobiBg);
        return builder.toString();
    }

    /**
     * Delegates to copy, so a failed clone returns null instead of throwing.
     */
    @Override
    public Object clone() {
        return copy();
    }
}
