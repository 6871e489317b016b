package com.zenrivio.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenrivio.fragment.FragmentHost;
import com.zenrivio.fragment.FragmentTransactionEx;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens (support FragmentActivity): back and activity-result hooks, runtime
 * permission requests answered through a listener, footers shown over the bottom of the content,
 * and fragment transactions for the fragments it hosts.
 */
public class BaseActivity extends FragmentActivity implements FragmentHost {

    /**
     * Result of requestRuntimePermissions: granted tells for each requested permission whether it
     * is held now; asked are the permissions that were not held and so were asked of the user,
     * and askedGranted tells which of those the user granted.
     */
    public interface PermissionResultListener {
        void onPermissionResult(String[] permissions, boolean[] granted, String[] asked, boolean[] askedGranted);
    }

    /** The name SOSummaryFragment uses for PermissionResultListener. */
    public interface PermissionCallback extends PermissionResultListener {
    }

    /** The name GrantPermissionDelegateActivity uses for PermissionResultListener. */
    public interface PermissionResultCallback extends PermissionResultListener {
    }

    /**
     * Begins transactions on the support fragment manager of its activity.
     */
    public class FragmentManagerCompat {
        public FragmentTransactionEx beginTransaction() {
            return beginFragmentTransaction();
        }
    }

    private final SparseArray<PendingRequest> pendingRequests = new SparseArray<PendingRequest>();
    private final SparseArray<View> footers = new SparseArray<View>();
    private int nextRequestCode = 1;

    public BaseActivity() {
        this(0);
    }

    /**
     * features: flags of the screen features a subclass asks for (QuickTourActivity passes all
     * but 0x10); no feature here depends on them.
     */
    public BaseActivity(int features) {
    }

    @Override
    public FragmentTransactionEx beginFragmentTransaction() {
        return new FragmentTransactionEx(getSupportFragmentManager().beginTransaction());
    }

    public FragmentManagerCompat getFragmentManagerCompat() {
        return new FragmentManagerCompat();
    }

    @Override
    public void onBackPressed() {
        if (!handleBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true when the back press was consumed; the default back behaviour runs otherwise.
     */
    public boolean handleBackPressed() {
        return onBackHandled();
    }

    /**
     * The hook ProxyActivity overrides; same contract as handleBackPressed.
     */
    public boolean onBackHandled() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleActivityResult(requestCode, resultCode, data);
    }

    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Asks the user for the permissions not held yet, then tells the listener; when all are held
     * already, or before API 23 (permissions are granted at install time there), the listener is
     * told at once.
     */
    public void requestRuntimePermissions(String[] permissions, PermissionResultListener listener) {
        List<String> toAsk = new ArrayList<String>();
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                toAsk.add(permission);
            }
        }
        if (toAsk.isEmpty() || Build.VERSION.SDK_INT < 23) {
            listener.onPermissionResult(permissions, granted(permissions), new String[0], new boolean[0]);
            return;
        }
        int requestCode = nextRequestCode++;
        pendingRequests.put(requestCode, new PendingRequest(permissions, listener));
        requestPermissions(toAsk.toArray(new String[toAsk.size()]), requestCode);
    }

    /** The name WSAutoSettingsFragment calls requestRuntimePermissions by. */
    public void requestPermissions(String[] permissions, PermissionResultListener listener) {
        requestRuntimePermissions(permissions, listener);
    }

    /** The name GrantPermissionDelegateActivity calls requestRuntimePermissions by. */
    public void askPermissions(String[] permissions, PermissionResultListener listener) {
        requestRuntimePermissions(permissions, listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PendingRequest request = pendingRequests.get(requestCode);
        if (request == null) {
            return;
        }
        pendingRequests.remove(requestCode);
        boolean[] askedGranted = new boolean[grantResults.length];
        for (int i = 0; i < grantResults.length; i++) {
            askedGranted[i] = grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        request.listener.onPermissionResult(request.permissions, granted(request.permissions), permissions, askedGranted);
    }

    private boolean[] granted(String[] permissions) {
        boolean[] result = new boolean[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            result[i] = isGranted(permissions[i]);
        }
        return result;
    }

    private boolean isGranted(String permission) {
        return checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows the layout at the bottom over the content, once per id; hideFooter(id) removes it.
     */
    public void showFooter(int id, int layoutResId) {
        if (footers.get(id) != null) {
            return;
        }
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        View footer = getLayoutInflater().inflate(layoutResId, content, false);
        content.addView(footer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        footers.put(id, footer);
    }

    public void hideFooter(int id) {
        View footer = footers.get(id);
        if (footer != null) {
            footers.remove(id);
            ((ViewGroup) footer.getParent()).removeView(footer);
        }
    }

    private static final class PendingRequest {
        final String[] permissions;
        final PermissionResultListener listener;

        PendingRequest(String[] permissions, PermissionResultListener listener) {
            this.permissions = permissions;
            this.listener = listener;
        }
    }
}
