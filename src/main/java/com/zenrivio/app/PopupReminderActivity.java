/*
 * Lets a subclass describe a reminder popup with the nested Builder, shows it centred over the
 * activity's decor view, and ties the popup's life to the activity's. onPostCreate asks the
 * subclass for the popup and finishes at once when none comes back. Otherwise it posts the showing
 * to the decor view, so it runs after the window is attached. Dismissing the popup finishes the
 * activity, and onDestroy dismisses a popup still held. Builder keeps texts and listeners per
 * ButtonType, and create inflates the layout, hiding every view whose text is unset.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenrivio.resources.R;

/**
 * A screen that shows only a reminder popup over what is behind it (a translucent activity).
 * The subclass fills the popup through onCreatePopupWindow, called once the subclass's onCreate
 * has run; the screen finishes when the popup is dismissed.
 */
public abstract class PopupReminderActivity extends Activity {
    /**
     * Set in onPostCreate and cleared in onDestroy, so the posted show runnable can tell that the
     * activity has already let the popup go.
     */
    private PopupWindow popupWindow;

    protected abstract PopupWindow onCreatePopupWindow(Bundle savedInstanceState, Builder builder);

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A subclass that called finish() in its onCreate gets no popup built.
        if (isFinishing()) {
            return;
        }
        popupWindow = onCreatePopupWindow(savedInstanceState, new Builder(this));
        // A null popup means the subclass has nothing to show; since the screen shows only the
        // popup, it closes.
        if (popupWindow == null) {
            finish();
            return;
        }
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The dismiss from onDestroy also reaches this listener; the check skips finishing
                // an activity that is already finishing.
                if (!isFinishing()) {
                    finish();
                }
            }
        });
        // The popup needs the window attached, which happens after onPostCreate.
        final View decor = getWindow().getDecorView();
        decor.post(new Runnable() {
            @Override
            public void run() {
                // The activity may finish or be destroyed between posting and running, and a null
                // field means onDestroy already ran.
                if (!isFinishing() && popupWindow != null) {
                    popupWindow.showAtLocation(decor, Gravity.CENTER, 0, 0);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (popupWindow != null) {
            // The field is cleared before dismiss so the pending show runnable sees null and does
            // not show a popup on a destroyed window.
            PopupWindow popup = popupWindow;
            popupWindow = null;
            popup.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Builds the popup (layout app_popup_reminder): a title, a message, yes and no buttons and a
     * link-styled third button; each button is shown only when set and reports its type to its
     * listener.
     */
    public static class Builder {
        public enum ButtonType {
            BUTTON_TYPE_POSITIVE, BUTTON_TYPE_NEGATIVE, BUTTON_TYPE_LINKE
        }

        public interface OnButtonClickListener {
            void onButtonClick(ButtonType type);
        }

        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private int textStyle = 0;
        /**
         * One slot per ButtonType, indexed by ordinal, so both arrays follow the enum's size.
         */
        private final CharSequence[] buttonTexts = new CharSequence[ButtonType.values().length];
        private final OnButtonClickListener[] buttonListeners = new OnButtonClickListener[ButtonType.values().length];

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * A text appearance style applied to the title and the message.
         */
        public Builder setTextStyle(int styleResId) {
            this.textStyle = styleResId;
            return this;
        }

        public Builder setButton(ButtonType type, CharSequence text, OnButtonClickListener listener) {
            // Setting the same type again replaces its text and listener; a null text hides that
            // button.
            buttonTexts[type.ordinal()] = text;
            buttonListeners[type.ordinal()] = listener;
            return this;
        }

        /**
         * savedInstanceState is the creating activity's; the popup keeps no state of its own.
         */
        @SuppressWarnings("deprecation")
        public PopupWindow create(Bundle savedInstanceState) {
            View view = LayoutInflater.from(context).inflate(R.layout.app_popup_reminder, null);
            TextView titleView = (TextView) view.findViewById(R.id.app_popup_title);
            TextView messageView = (TextView) view.findViewById(R.id.app_popup_message);
            // 0 means no style was set, so the layout's own text appearance stays.
            if (textStyle != 0) {
                titleView.setTextAppearance(context, textStyle);
                messageView.setTextAppearance(context, textStyle);
            }
            setText(titleView, title);
            setText(messageView, message);
            bindButton((TextView) view.findViewById(R.id.app_popup_positive), ButtonType.BUTTON_TYPE_POSITIVE);
            bindButton((TextView) view.findViewById(R.id.app_popup_negative), ButtonType.BUTTON_TYPE_NEGATIVE);
            bindButton((TextView) view.findViewById(R.id.app_popup_link), ButtonType.BUTTON_TYPE_LINKE);
            // The last argument makes the popup focusable, so it takes focus and key events while
            // shown.
            PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            return popup;
        }

        private static void setText(TextView view, CharSequence text) {
            if (text != null) {
                view.setText(text);
            } else {
                // A null title or message hides its view rather than leaving an empty line in the
                // popup.
                view.setVisibility(View.GONE);
            }
        }

        private void bindButton(TextView button, final ButtonType type) {
            CharSequence text = buttonTexts[type.ordinal()];
            final OnButtonClickListener listener = buttonListeners[type.ordinal()];
            // A button without text stays hidden even when a listener was set for it.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks do not dismiss the popup here, so a listener that should close the
                    // screen must dismiss the popup itself; a button without a listener does
                    // nothing.
                    if (listener != null) {
                        listener.onButtonClick(type);
                    }
                }
            });
        }
    }
}
