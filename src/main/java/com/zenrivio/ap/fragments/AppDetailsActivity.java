/*
 * Shows the details screen for one app, taken from the serialized "App_Data" intent extra, by
 * adding AppDetailsFragment with the same extras on first creation. While alive it listens for
 * package changes and closes itself when its app's package is among them.
 */
package com.zenrivio.ap.fragments;

import android.content.Context;
import android.os.Bundle;

import com.zenrivio.AppPrivacy.listener.ScanResultListener;
import com.zenrivio.AppPrivacy.service.AppPrivacyCallback;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.cloudscan.scan.PrivacyReputation;

import java.util.List;

public class AppDetailsActivity extends BaseActivity implements ScanResultListener{

    private String targetPackage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(null != getIntent()){
            super.onCreate(savedInstanceState);
            // Skipped on recreation, when the fragment manager restores the fragment itself.
            if(savedInstanceState == null){
                final AppDetailsFragment fragmnet = new AppDetailsFragment();
                final AppData data = (AppData) getIntent().getSerializableExtra("App_Data");
                targetPackage = data.pkgName;
                fragmnet.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragmnet).commit();
            }
            AppPrivacyCallback.getInstance((Context) this).registerResultListener(this);
        }
    }
    
    @Override
    protected void onDestroy() {
        AppPrivacyCallback.getInstance((Context) this).unregisterResultListener(this);
        super.onDestroy();
    }

    @Override
    public void onResultsChanged(List<PrivacyReputation> results) {
    }

    @Override
    public void onPackagesChanged(List<String> packages) {
        // Any package change list that names this app's package closes the screen; result changes
        // are ignored.
        if(packages.contains(targetPackage))
            finish();
    }
}
