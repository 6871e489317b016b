/*
 * Robolectric tests that drive a popup reminder activity and an alert dialog builder. They check
 * that only the buttons given to a builder are shown, and that a click reaches its listener. The
 * nested Reminder subclass configures its builder with one positive button and keeps the popup it
 * creates. It also records the clicked button type, so each test can inspect both after the
 * activity is set up and the main looper has run. The dialog test builds an AppAlertDialog
 * directly on the application context.
 */
package com.zenrivio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PopupReminderActivityTest {

    /**
     * Reminder is both the activity under test and its own button listener. Its fields are
     * package-visible so the tests can read them directly.
     */
    public static class Reminder extends PopupReminderActivity implements PopupReminderActivity.Builder.OnButtonClickListener {
        PopupWindow popup;
        PopupReminderActivity.Builder.ButtonType clicked;

        @Override
        protected PopupWindow onCreatePopupWindow(Bundle savedInstanceState, Builder builder) {
            builder.setButton(Builder.ButtonType.BUTTON_TYPE_POSITIVE, "yes", this);
            builder.setTitle("123");
            builder.setMessage("add?");
            // The created popup is kept because the tests need it to check that it is showing, to
            // find its views and to dismiss it.
            popup = builder.create(savedInstanceState);
            return popup;
        }

        @Override
        public void onButtonClick(Builder.ButtonType type) {
            // Holds the last clicked type and stays null until a button is clicked.
            clicked = type;
        }
    }

    @Test
    public void popupShowsSetButtonsOnlyAndReportsClicks() {
        Reminder activity = Robolectric.buildActivity(Reminder.class).setup().get();
        // Idling the main looper runs posted work, so the popup is only expected to be showing
        // after this call.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.popup.isShowing());
        View content = activity.popup.getContentView();
        // Only the positive button was given to the builder, so the negative button and the link
        // view are expected to be GONE.
        assertEquals(View.GONE, content.findViewById(R.id.app_popup_negative).getVisibility());
        assertEquals(View.GONE, content.findViewById(R.id.app_popup_link).getVisibility());
        content.findViewById(R.id.app_popup_positive).performClick();
        assertEquals(PopupReminderActivity.Builder.ButtonType.BUTTON_TYPE_POSITIVE, activity.clicked);
    }

    @Test
    public void dismissingThePopupFinishesTheScreen() {
        Reminder activity = Robolectric.buildActivity(Reminder.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Dismissing the popup directly, without any button, is still expected to finish the
        // activity.
        activity.popup.dismiss();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void dialogButtonsAreThoseSetAndCallTheirListener() {
        // A one-element array lets the anonymous listener store the button code for the test to
        // read. The 0 start value differs from BUTTON_POSITIVE (-1), so a missed callback fails
        // the check.
        final int[] which = {0};
        AppAlertDialog dialog = new AppAlertDialog.Builder(RuntimeEnvironment.getApplication())
                .setTitle("t").setMessage("m")
                .setPositiveButton(android.R.string.ok, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        which[0] = w;
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets any posted dismissal run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DialogInterface.BUTTON_POSITIVE, which[0]);
        assertFalse(dialog.isShowing());
    }
}
