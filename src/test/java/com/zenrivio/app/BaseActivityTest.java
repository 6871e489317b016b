/*
 * Tests runtime permission handling in BaseActivity and back handling in ProxyActivity, using
 * Robolectric shadows to grant permissions and to read the last permission request. Result
 * captures the four arrays passed to the listener: every requested permission with its state, and
 * the subset actually asked with the answers. BackActor is the ActivityActor that ProxyActivity
 * creates from the class name in the intent. It counts back presses in a static field, which the
 * test resets before use.
 */
package com.zenrivio.app;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.zenrivio.plugin.ProxyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseActivityTest {

    /**
     * The fields stay null until the listener is called, so a test can tell no answer apart from
     * an empty one.
     */
    static class Result implements BaseActivity.PermissionResultListener {
        String[] permissions;
        boolean[] granted;
        String[] asked;
        boolean[] askedGranted;

        @Override
        public void onPermissionResult(String[] permissions, boolean[] granted, String[] asked, boolean[] askedGranted) {
            this.permissions = permissions;
            this.granted = granted;
            this.asked = asked;
            this.askedGranted = askedGranted;
        }
    }

    /** Consumes every back press. */
    public static class BackActor extends ActivityActor {
        /**
         * Static because ProxyActivity creates the actor itself from its class name, so the test
         * never holds the instance.
         */
        static int backs = 0;

        @Override
        public boolean onBackHandled() {
            backs++;
            // Returning true consumes the press, so the activity does not finish.
            return true;
        }
    }

    @Test
    public void permissionsAlreadyHeldAreAnsweredAtOnce() {
        // Granted at application level before the activity is built.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Result result = new Result();

        // Every permission is already held, so the listener is answered at once, asked is empty
        // and no request goes out.
        activity.requestRuntimePermissions(new String[] {Manifest.permission.CAMERA}, result);

        assertArrayEquals(new boolean[] {true}, result.granted);
        assertEquals(0, result.asked.length);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void onlyMissingPermissionsAreAskedAndTheAnswerReachesTheListener() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Result result = new Result();
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS};

        // Only the request is sent here; the answer comes later through
        // onRequestPermissionsResult.
        activity.askPermissions(permissions, result);
        assertNull(result.granted);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only READ_CONTACTS is asked, because CAMERA is already granted.
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, request.requestedPermissions);

        // Answers with the request's own code, so the result is matched to the listener that is
        // waiting for it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});

        // The listener receives the caller's original array and granted flags in the same order:
        // CAMERA true from before, and READ_CONTACTS false from the denial.
        assertSame(permissions, result.permissions);
        assertArrayEquals(new boolean[] {true, false}, result.granted);
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, result.asked);
        assertArrayEquals(new boolean[] {false}, result.askedGranted);
    }

    @Test
    public void proxyActivityLetsItsActorConsumeBack() {
        BackActor.backs = 0;
        // The extra names the actor class that ProxyActivity instantiates.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProxyActivity.class)
                .putExtra("RegularActivity.ACTOR_CLASS", BackActor.class.getName());
        ActivityController<ProxyActivity> controller = Robolectric.buildActivity(ProxyActivity.class, intent).setup();

        controller.get().onBackPressed();

        assertEquals(1, BackActor.backs);
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void proxyActivityWithoutActorFinishesOnBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProxyActivity.class)
                .putExtra("RegularActivity.CONTENT_VIEW", com.zenrivio.resources.R.layout.app_popup_reminder);
        ProxyActivity activity = Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();

        activity.onBackPressed();

        // Back then falls through to the default handling, which finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
