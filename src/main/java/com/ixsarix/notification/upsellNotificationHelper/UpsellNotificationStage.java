package com.ixsarix.notification.upsellNotificationHelper;

/**
 * One stage of upsell notifications: it waits passiveDays, then notifies every daysInterval days
 * for stageDays days, between startTime and endTime ("HH:mm").
 */
public class UpsellNotificationStage {
    private long passiveDays;
    private long daysInterval;
    private long stageDays;
    private String startTime;
    private String endTime;

    public long getPassiveDays() {
        return passiveDays;
    }

    public long getDaysInterval() {
        return daysInterval;
    }

    public long getStageDays() {
        return stageDays;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
