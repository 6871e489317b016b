/*
 * For each incoming intent, handled on the IntentService worker thread, reads whether the battery
 * and memory feature groups are enabled and hands those flags to BatchOptimizeManager.start().
 */
package com.zenrivio.so.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import com.zenrivio.junkfilou.FeatureGroup;
import com.zenrivio.resources.R;
import com.zenrivio.so.batch.BatchOptimizeManager;

public class BAService  extends IntentService{

    public BAService() {
        super("BAService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean batteryAdvisor = new FeatureGroup(this, getString(R.string.feature_bo)).anyFeatureEnabled();
        boolean ramOptimize = new FeatureGroup(this, getString(R.string.feature_mc)).anyFeatureEnabled();
        boolean hasRamOptmizePermission = false;
        // The third flag is true only when this process holds the write-external-storage
        // permission and the memory feature group is enabled; otherwise it stays false.
        if (checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
            hasRamOptmizePermission = new FeatureGroup(this, getString(R.string.feature_mc)).anyFeatureEnabled();

        }
        BatchOptimizeManager.getInstance(this).start(batteryAdvisor, ramOptimize, hasRamOptmizePermission,null);
    }
}
