/*
 * Robolectric tests for toolkit fragments: a task fragment notifying its listeners, and an entry
 * fragment that starts an activity for its intent action after asking for any missing runtime
 * permissions. The task is checked without a host activity. Each entry is added to a plain
 * FragmentActivity, and the transaction is executed at once so the fragment is attached before
 * performAction or onClick runs. Started activities and permission requests are read back in order
 * from the activity's shadow.
 */
package com.zenrivio.fragment.toolkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.zenrivio.fragment.FragmentEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToolkitFragmentTest {

    /** A task that finishes as soon as it is executed. */
    public static class QuickTask extends TaskFragment {
        @Override
        public void execute() {
            // finish2 runs synchronously inside execute, which lets the test show that the
            // listener call is deferred rather than made here.
            finish2();
        }
    }

    /** An entry whose action needs the camera permission. */
    public static class CameraEntry extends EntryFragment {
        @Override
        public String[] getRequiredPermissions() {
            // A new array naming only CAMERA is returned on each call.
            return new String[] { Manifest.permission.CAMERA };
        }
    }

    private FragmentActivity startActivity() {
        // setup() takes the activity through create, start and resume, so fragments can be
        // committed to it right away.
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void finishedTaskNotifiesItsListenerOnTheUiThread() {
        QuickTask task = new QuickTask();
        final List<FragmentEvent> events = new ArrayList<FragmentEvent>();
        TaskNotifier.TaskListener listener = new TaskNotifier.TaskListener() {
            public void onTaskEvent(FragmentEvent e) {
                events.add(e);
            }
        };
        task.addListener(listener);

        task.execute();
        // Right after execute no event has arrived, so the notification must be posted to the main
        // looper rather than delivered inline.
        assertTrue(events.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        // Running the main looper delivers exactly one event, and that event carries the task
        // itself.
        assertEquals(1, events.size());
        assertSame(task, events.get(0).getFragment());
    }

    @Test
    public void actionStartsTheAppActivityForItsIntentAction() {
        FragmentActivity activity = startActivity();
        EntryFragment entry = new EntryFragment();
        entry.intentAction = "test.intent.action.main.backup";
        activity.getSupportFragmentManager().beginTransaction().add(entry, "entry").commit();
        // executePendingTransactions attaches the fragment synchronously, so it has its activity
        // when performAction is called.
        activity.getSupportFragmentManager().executePendingTransactions();

        assertTrue(entry.performAction());

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("test.intent.action.main.backup", started.getAction());
        // The started intent carries both the entry's action and the app's own package name.
        assertEquals(activity.getPackageName(), started.getPackage());
    }

    @Test
    public void actionWithoutIntentOrTargetDoesNothing() {
        FragmentActivity activity = startActivity();
        EntryFragment entry = new EntryFragment();
        activity.getSupportFragmentManager().beginTransaction().add(entry, "entry").commit();
        activity.getSupportFragmentManager().executePendingTransactions();

        // With neither an intent action nor a target, performAction returns false and no activity
        // is started.
        assertFalse(entry.performAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void clickAsksForMissingPermissionsBeforeActing() {
        FragmentActivity activity = startActivity();
        CameraEntry entry = new CameraEntry();
        entry.intentAction = "test.intent.action.camera";
        activity.getSupportFragmentManager().beginTransaction().add(entry, "entry").commit();
        activity.getSupportFragmentManager().executePendingTransactions();

        // The click is made with a null view.
        entry.onClick(null);
        // The only activity started is the system's permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivity().getAction());
        // An empty queue here shows the camera intent was held back while the permission was
        // missing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertArrayEquals(new String[] { Manifest.permission.CAMERA },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Granting the permission to the application lets the second click pass the check and
        // start the entry's own intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        entry.onClick(null);
        assertEquals("test.intent.action.camera",
                shadowOf(activity).getNextStartedActivity().getAction());
    }
}
