package com.zenrivio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Behaviour of an activity hosted by ProxyActivity, named in its launching intent and made through
 * the no-arg constructor. The host passes each callback on after its own handling; the methods
 * here do nothing, to override as needed. The boolean ones return false: nothing consumed, no
 * menu asked for.
 */
public class ActivityActor {
    public boolean onBackHandled() {
        return false;
    }

    public void onApplyThemeResource(Activity activity, Resources.Theme theme, int resid, boolean first) {
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    public void onPreCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    public boolean onCreateOptionsMenu(Activity activity, Menu menu) {
        return false;
    }

    public void onDestroy(Activity activity) {
    }

    public void onLowMemory(Activity activity) {
    }

    public boolean onMenuItemSelected(Activity activity, int featureId, MenuItem item) {
        return false;
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onOptionsMenuClosed(Activity activity, Menu menu) {
    }

    public void onPause(Activity activity) {
    }

    public void onPostCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void onPostResume(Activity activity) {
    }

    public boolean onPrepareOptionsMenu(Activity activity, Menu menu) {
        return false;
    }

    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
    }

    public void onResume(Activity activity) {
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onTitleChanged(Activity activity, CharSequence title, int color) {
    }

    public void onUserInteraction(Activity activity) {
    }

    public void onUserLeaveHint(Activity activity) {
    }
}
