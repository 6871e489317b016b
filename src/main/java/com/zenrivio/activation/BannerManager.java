/*
 * Drives the message banners and error styling on the activation screen and opens its dialogs.
 * Error marking has two steps: rememberErrorViews stores the field and label ids in static fields
 * and applies the red style, and restoreErrorStyle later finds the views by those ids and
 * reapplies it; showError clears the ids and undoes the style with the saved background and
 * colors. showDialog records non-silent dialogs in RegistrationStorage, and the close listener
 * clears that record. Like the other activation helpers it is a singleton that keeps the activity
 * from its first getInstance call.
 */
package com.zenrivio.activation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DisplayUtils;

public class BannerManager {

    /**
     * Static, so the ids survive clearInstance and a new BannerManager; -1 means no field is
     * marked.
     */
    private static int errorFieldId = -1;
    private static int errorViewId = -1;
    private View messageBanner;
    private TextView titleView;
    private TextView textView;
    /**
     * Starts true and only hideAccountBanner changes it in this class, so once closed the account
     * banner stays hidden for this instance.
     */
    boolean accountBannerVisible = true;

    private Drawable originalBackground = null;
    private ColorStateList originalTextColors = null;
    private String pendingMessage = null;

    private static BannerManager instance = null;
    ConfigManager configManager;
    RegistrationStorage registrationStorage;
    ActivationManager services;
    Context appContext;

    final ActivationActivity activity;

    private BannerManager(Context context, ActivationActivity activityContext) {
        appContext = context.getApplicationContext();
        configManager = ConfigManager.getInstance(appContext);
        registrationStorage = RegistrationStorage.getInstance(appContext);
        activity = activityContext;
        services = ActivationManager.getInstance(appContext);
    }

    public synchronized static BannerManager getInstance(Context context, ActivationActivity activity) {
        if(instance == null) {
            instance = new BannerManager(context, activity);
        }

        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * Saves the field's background and text colors before replacing them, which clearErrorStyle
     * needs to put them back; a null field skips styling but the label is still shown.
     */
    void applyErrorStyle(Activity activity, EditText view, TextView viewText) {
        if (view != null) {
            originalBackground = view.getBackground();
            view.setBackgroundDrawable(activity.getResources().getDrawable(
                    ResourceIds.drawable.ws_border_red));
            originalTextColors = view.getTextColors();
            view.setTextColor(Color.BLACK);
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    ResourceIds.drawable.error_exclamation, 0);
        }
        if (viewText != null) {
            viewText.setVisibility(View.VISIBLE);
        }
    }

    void showDialog(Context context, Constants.DialogID id, boolean silent) {
        showDialog(context, id, silent, true);
    }

    /**
     * hideBanner decides whether the message banner is shown and is also passed on to
     * DisplayUtils.createDialogWithText together with the banner's title and text views.
     */
    void showDialog(Context context, Constants.DialogID id, boolean silent, boolean hideBanner) {
        // Silent dialogs are not stored, so only non-silent ones are recorded as pending with
        // their id string and banner flag.
        if (!silent) {
            registrationStorage.setPendingDialog(id.toString());
            registrationStorage.setPendingDialogHideBanner(hideBanner);
        }
        final boolean isSilent = silent;

        messageBanner = activity.findViewById(ResourceIds.id.msgBanner);
        // When the banner view is absent, titleView and textView keep whatever the previous call
        // found, or null on the first call.
        if (messageBanner != null) {
            titleView = (TextView) messageBanner
                    .findViewById(ResourceIds.id.ws_title);
            textView = (TextView) messageBanner.findViewById(ResourceIds.id.ws_text);
            if (!hideBanner) {
                messageBanner.setVisibility(View.VISIBLE);
            } else {
                messageBanner.setVisibility(View.GONE);
            }
        }

        DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                registrationStorage.setPendingDialog("");
                // For a silent dialog, closing it also resets the activation and reruns the
                // activity's onResume before refreshing the title from storage.
                if (isSilent) {
                    services.resetActivation();
                    activity.onResume();
                    activity.setTitle(registrationStorage.getActivationTitle());
                }
            }
        };
        activity.dialog = DisplayUtils.createDialogWithText(context, id,
                closeListener, hideBanner, titleView, textView);
    }

    void showError(EditText view, TextView viewText) {
        errorFieldId = -1;
        errorViewId = -1;

        clearErrorStyle(activity, view, viewText);
    }

    void hideMessageBanner() {
        messageBanner = activity.findViewById(ResourceIds.id.msgBanner);
        if(messageBanner != null) {
            messageBanner.setVisibility(View.GONE);
        }
    }

    void clearErrorStyle(Activity activity, EditText view, TextView viewText) {
        // Clearing the compound drawables removes the exclamation icon set by applyErrorStyle;
        // background and colors are restored only if an earlier apply saved them.
        view.setCompoundDrawables(null, null, null, null);

        if (originalBackground != null) {
            view.setBackgroundDrawable(originalBackground);
        }
        if (originalTextColors != null) {
            view.setTextColor(originalTextColors);
        }
        if (viewText != null) {
            viewText.setVisibility(View.GONE);
        }
    }

    void rememberErrorViews(EditText view, TextView viewText) {
        errorFieldId = (view != null ? view.getId() : -1);
        errorViewId = (viewText != null ? viewText.getId() : -1);

        applyErrorStyle(activity, view, viewText);
    }

    void hideBanner() {
        // The banner is hidden only on API level 14 and above; on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= 14) {
            View banner = activity.findViewById(ResourceIds.id.Banner);
            if (banner != null) {
                banner.setVisibility(View.GONE);
            }
        }
    }

    void restoreErrorStyle() {
        // Reapplies the style only when an id was remembered; a missing field, or any exception
        // during lookup or cast, leaves the screen as it is.
        if(-1 != errorFieldId) {
            try {
                EditText field = (EditText) activity.findViewById(errorFieldId);
                TextView fieldText = null;
                if (field != null) {
                    fieldText = (TextView) ((-1 != errorFieldId) ? activity
                            .findViewById(errorViewId) : null);
                    applyErrorStyle(activity, field, fieldText);
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }

    protected void showAccountBanner() {
        final View bannerAcct = activity
                .findViewById(ResourceIds.id.accountMsgBanner);
        if (bannerAcct != null) {
            if (accountBannerVisible) {
                bannerAcct.setVisibility(View.VISIBLE);
            } else {
                bannerAcct.setVisibility(View.GONE);
            }

            // The close listener is attached on each call and hides the banner through
            // hideAccountBanner, which also clears the visibility flag.
            ImageView btnClose = (ImageView) bannerAcct
                    .findViewById(ResourceIds.id.ws_close);
            if (btnClose != null) {
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideAccountBanner();
                    }
                });
            }
        }
    }

    protected void hideAccountBanner() {
        accountBannerVisible = false;
        final View bannerAcct = activity
                .findViewById(ResourceIds.id.accountMsgBanner);
        if (bannerAcct != null) {
            bannerAcct.setVisibility(View.GONE);
        }
    }
}
