/*
 * Holds the ordered list of upsell stages.
 */
package com.ixsarix.notification.upsellNotificationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The upsell notification stages, read with Gson from ConfigManager's UPSELL_NOTIFICATION_STAGES.
 */
public class UpsellNotificationStageHolder {
    private List<UpsellNotificationStage> upsellStages = new ArrayList<UpsellNotificationStage>();

    public List<UpsellNotificationStage> getUpsellStages() {
        return upsellStages;
    }

    public int getNumberOfStages() {
        // A null list counts as zero stages, while getUpsellStages returns the list as it is, null
        // included.
        return upsellStages == null ? 0 : upsellStages.size();
    }
}
