package com.zenrivio.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * The app's alert dialog: a platform AlertDialog with a title, a message (setMessage, setText and
 * setDescription all set it), an optional icon and view, and up to three buttons, built through
 * {@link Builder}; the screens that name it AlertDialog, AppDialog or PopupDialog use this one.
 */
public class AppAlertDialog extends android.app.AlertDialog {

    protected AppAlertDialog(Context context) {
        super(context);
    }

    /**
     * Builds the dialog; the setters return the Builder.
     *
     * The style arguments (setStyle, and the second argument of the button setters, where
     * callers pass 0 for the button they recommend and 1 for the others) are taken for the app's
     * own look; the platform dialog draws its buttons alike, so they change nothing here.
     */
    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private int iconId = 0;
        private View view;
        private boolean cancelable = true;
        private final CharSequence[] buttonTexts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setStyle(int style) {
            return this;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setText(CharSequence text) {
            return setMessage(text);
        }

        public Builder setDescription(CharSequence description) {
            return setMessage(description);
        }

        public Builder setIcon(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(int textId, int style, DialogInterface.OnClickListener listener) {
            return button(0, textId, listener);
        }

        public Builder setNegativeButton(int textId, int style, DialogInterface.OnClickListener listener) {
            return button(1, textId, listener);
        }

        public Builder setNeutralButton(int textId, int style, DialogInterface.OnClickListener listener) {
            return button(2, textId, listener);
        }

        /**
         * The single button of a popup: the positive one.
         */
        public Builder setButton(int textId, int style, DialogInterface.OnClickListener listener) {
            return setPositiveButton(textId, style, listener);
        }

        private Builder button(int index, int textId, DialogInterface.OnClickListener listener) {
            buttonTexts[index] = context.getText(textId);
            buttonListeners[index] = listener;
            return this;
        }

        public AppAlertDialog create() {
            AppAlertDialog dialog = new AppAlertDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            dialog.setIcon(iconId);
            if (view != null) {
                dialog.setView(view);
            }
            int[] which = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
            for (int i = 0; i < which.length; i++) {
                if (buttonTexts[i] != null) {
                    dialog.setButton(which[i], buttonTexts[i], buttonListeners[i]);
                }
            }
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}
