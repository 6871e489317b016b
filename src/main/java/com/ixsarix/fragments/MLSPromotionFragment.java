/*
 * Shows a promotion page in a WebView and moves it on or off screen. onCreateView reads the
 * configured URL, sets up the WebView, subscribes to MLSPromoNotifier and asks it for an update.
 * The first onResume posts the buildJsonData payload to that URL and exposes PromoJsInterface to
 * the page; later resumes only re-apply the current visibility. Each Boolean passed to update
 * slides the WebView in or hides it. The WebViewClient sets hasError from load results, and update
 * reads that flag.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.intel.android.logging.LogFacade;
import com.intel.android.concurrent.UIThreadHandler;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.property.UserProperties;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.activities.WaitDialog;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class MLSPromotionFragment extends EntryFragment
        implements Observer {

    private static final String tag = MLSPromotionFragment.class.getSimpleName();
    private String url;
    private WebView webView;
    /**
     * Set after the first post, so later resumes re-apply visibility instead of loading the page
     * again.
     */
    private boolean urlPosted = false;
    /**
     * Set by onReceivedError and cleared by onPageStarted; while true, update keeps the WebView
     * hidden whatever it is passed.
     */
    private boolean hasError = false;
    /**
     * Wait dialog shown only under forced registration; onPageFinished dismisses it.
     */
    private WaitDialog dialog = null;

    @Override
    protected void onInitialize(Context ctx) {
        super.onInitialize(ctx);
        layoutId = R.layout.mls_promotion_view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        url = getPromoUrl();
        webView = (WebView) v.findViewById(R.id.web_view);

        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            // The webViewClient field is set when the instance is built, so it is already non-null
            // here.
            webView.setWebViewClient(webViewClient);
        }

        // The observer is added before requestUpdate, so any notification that request triggers
        // reaches this fragment.
        MLSPromoNotifier.getInstance().addObserver(this);
        MLSPromoNotifier.getInstance().requestUpdate();

        // Progress stays visible until update receives false, because update sets progress
        // visibility to its shouldHide value.
        setProgressVisible(true);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        /*
         * If user is already registered,
         * should NOT load URL.
         */

        // checks if the user has already registered the product or not.
        boolean isRegistered = UserProperties.getBoolean(getActivity(), "user_registered");

        // A registered user or activation state 4 stores display state 5, the value
        // MLSPromoCheckFragment treats as disabled, and the page is never loaded.
        if (isRegistered || AppConfigStore.initBuddyUri(getActivity()).getActivationState() == 4) {
            StateManager.getInstance(getActivity()).setMlsDisplayState(5);
        } else {
            webView.onResume();
            if (urlPosted == false) {
                if (LogFacade.isLoggable(tag, 3)) {
                    LogFacade.debug(tag, "url = " + url);
                }

                ConfigManager configManager = ConfigManager.getInstance(getActivity());

                // Read the force registration for MLS
                if (configManager.getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION)) {
                    if (!UserProperties.getBoolean(getActivity(), "user_registered")) {
                        showDialog(RegistrationStorage.getInstance(getActivity()).getPurchaseWaitMessage(), getResources().getString(R.string.ws_purchase_wait_title));
                        webView.setVisibility(View.VISIBLE);
                    }
                }

                // The page reaches pageLoaded, promoButtonClick and trace through the JavaScript
                // object named PromoCallback.
                webView.addJavascriptInterface(new PromoJsInterface(), "PromoCallback");

                // The request body is built from buildJsonData, which returns an empty string if
                // building the JSON fails.
                webView.postUrl(url, EncodingUtils.getBytes(buildJsonData(), "base64"));

                urlPosted = true;
            } else {

                /*
                 * webView visible: shouldHide is false
                 * otherwise:       shouldHide is true
                 */
                int visibility = webView.getVisibility();
                // A visible WebView gives false, so it is shown and animated again; a hidden or
                // gone one gives true, so it stays hidden with progress shown.
                boolean shouldChange = visibility != View.VISIBLE;
                this.update(null, shouldChange);
            }
        }
    }


    /*
     * Shows the MLS webview unless an error occurred or the
     * Boolean argument (shouldHide) is true.
     */
    @Override
    public void update(Observable observable, Object data) {
        // data must be a non-null Boolean. The onResume call passes null as the observable.
        final boolean shouldHide = (Boolean) data;

        if (LogFacade.isLoggable(tag, 3)) {
            LogFacade.debug(tag, "mHasError = " + hasError + " shouldHide = "
                    + shouldHide);
        }

        // Callers may run off the UI thread, so every view change is posted to it.
        UIThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The page is shown only when the last load raised no error and the caller asked
                // not to hide it.
                if ((hasError == false) && (shouldHide == false)) {

                    // WebView is ready to be shown!
                    webView.setVisibility(View.VISIBLE);

                    // Use a software layer
                    if (Build.VERSION.SDK_INT >= 11) {
                        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }

                    // The parent slides from 3000 pixels below up to its resting place, speeding
                    // up over 1500 ms.
                    Animation openAni = new TranslateAnimation(0.0f, 0.0f, 3000f, 0.0f);

                    openAni.setDuration(1500l);
                    openAni.setInterpolator(new AccelerateInterpolator(1.0f));

                    ((View) webView.getParent()).startAnimation(openAni);

                    // The delay matches the 1500 ms animation, so the action bar hides once the
                    // slide ends.
                    UIThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setActionBarVisible(false);
                        }
                    }, 1500l);

                } else {

                    // WebView is hidden
                    webView.setVisibility(View.GONE);
                    setActionBarVisible(true);
                }
                // Show/Hide the Progress
                setProgressVisible(shouldHide);
            }
        });

    }

    /**
     * At most one dialog exists while the field is non-null. Its cancel button finishes the host
     * activity.
     */
    private void showDialog(String message, String title) {
        if (dialog == null) {
            dialog = WaitDialog.create(getActivity(), message,
                    title,
                    false,
                    false,
                    null,
                    getString(R.string.ws_cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    }
            );
        }
    }

    /*
     * Shows the action bar, or hides it while the webview is shown.
     */
    private void setActionBarVisible(boolean visibility) {
        Activity activity = getActivity();
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (visibility) {
                    activity.getActionBar().show();
                } else {
                    // The delayed call may run after the WebView was hidden again, so the bar is
                    // hidden only if the WebView is still on screen.
                    if (webView.isShown()) {
                        activity.getActionBar().hide();
                    }
                }
            }
        }
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The dialog is dismissed when the page finishes, whether or not onReceivedError
            // fired.
            dismissDialog();
            if (LogFacade.isLoggable(tag, 3)) {
                LogFacade.debug(tag, "mHasError = " + hasError);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Clearing the flag at each page start lets a reload that follows a failed load be
            // shown.
            hasError = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (LogFacade.isLoggable(tag, 3)) {
                LogFacade.debug(
                        tag,
                        "onReceivedError(" + errorCode + ", " + description
                                + ", " + failingUrl);
            }
            hasError = true;
        }
    };

    private String buildJsonData() {
        String inputJsonData = "";

        ConfigManager configManager = ConfigManager.getInstance(getActivity());

        try {
            JSONObject input_js_obj = new JSONObject();

            // Add the first key FORCE_REGISTRATION
            input_js_obj.put("FORCE_REGISTRATION",
                    configManager
                            .getStringConfig(ConfigManager.Configuration.FORCE_REGISTRATION));

            // PROMO_ACTIONS is 3 when the displayed count equals the configured count minus one,
            // or when registration is forced; otherwise it is 5. For example, a count of 3 with 2
            // shown gives 3, and with 1 shown gives 5.
            int promoAction = 3;
            int MLSTOTALCOUNT = ConfigManager.getInstance(getActivity()).getMlsDisplayCount() - 1;
            int MLSDISPLAYCOUNT = StateManager.getInstance(getActivity()).getMlsDisplayedCount();

            // PROMO_ACTIONS is 3 on the last display or with forced registration, otherwise 5
            if ((MLSTOTALCOUNT != MLSDISPLAYCOUNT) && !configManager.getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION)) {
                promoAction = 5;
            }


            if (LogFacade.isLoggable(tag, 3)) {
                LogFacade.debug(tag, "mlspromosum: " + promoAction + " MLSTOTALCOUNT: " + MLSTOTALCOUNT + "MLSDISPLAYCOUNT: " + MLSDISPLAYCOUNT);
            }

            input_js_obj.put("PROMO_ACTIONS", promoAction);

            if (LogFacade.isLoggable(tag, 3)) {
                LogFacade.debug(tag, "Configuration.MLS_PROMO_CAMPAIGN_ID " + configManager
                        .getStringConfig(ConfigManager.Configuration.MLS_PROMO_CAMPAIGN_ID));
            }

            String mlsLocaleInfo = null;
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();

            // A forced locale comes from the string table. Otherwise the current locale gives
            // "en-US", or just "en" when the country is empty.
            if (configManager.getBooleanConfig(ConfigManager.Configuration.FORCE_LANG_AND_BRANDING)) {
                mlsLocaleInfo = configManager.getStringTableLocale();
                LogFacade.debug(tag, "FORCE_LANG_AND_BRANDING is true so using string table locale '" + mlsLocaleInfo + "'.");
            } else {
                if ((country != null) && (country.length() > 0)) {
                    mlsLocaleInfo = language + "-" + country;
                } else {
                    mlsLocaleInfo = language;
                }
                if (LogFacade.isLoggable(tag, 3)) {
                    LogFacade.debug(tag, "FORCE_LANG_AND_BRANDING is false so using current locale '" + mlsLocaleInfo + "'.");
                }
            }

            if (LogFacade.isLoggable(tag, 3)) {
                LogFacade.debug(tag, "FORCE_LANG_AND_BRANDING is true: " + mlsLocaleInfo);
            }

            input_js_obj.put("LOCALE", mlsLocaleInfo);

            // DEFAULT_LOCALE is always the bare language code, even when LOCALE holds the forced
            // value.
            input_js_obj.put("DEFAULT_LOCALE", language);

            // Add the branding id to the json object.
            input_js_obj.put(
                    "BRANDING_ID",

                    configManager
                            .getStringConfig(ConfigManager.Configuration.MLS_PROMO_BRANDING_ID)
            );

            inputJsonData = input_js_obj.toString();
            // Single quotes are escaped after serialization, so the string values added above all
            // pass through this step.
            inputJsonData = inputJsonData.replace("'", "\\'");

            if (LogFacade.isLoggable(tag, 4)) {
                LogFacade.i(tag, "Input JSON Data: " + inputJsonData);
            }
        } catch (Exception e) {
            if (LogFacade.isLoggable(tag, 5)) {
                LogFacade.i(tag, "Exception is creating JSON Data: ", e);
            }
        }

        return inputJsonData;
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field lets a later showDialog create a fresh dialog.
            dialog = null;
        }
    }

    /**
     * The WebView calls these methods on its own background thread, so work on the notifier is
     * posted to the UI thread.
     */
    public class PromoJsInterface {
        @JavascriptInterface
        public void pageLoaded(String param) {
            if (LogFacade.isLoggable(tag, 3)) {
                LogFacade.debug(tag, "page loaded method called: " + param);
            }

        }

        @JavascriptInterface
        public void promoButtonClick(String param) {
            if (LogFacade.isLoggable(tag, 3)) {
                LogFacade.debug(tag, "promo button click: " + param);
            }

            Intent intent = null;

            ConfigManager configManager = ConfigManager.getInstance(getActivity());
            boolean isForceRegistration = configManager
                    .getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION);

            // param must be a decimal integer string; anything else makes parseInt throw
            // NumberFormatException.
            int buttonClick = Integer.parseInt(param);
            // Code 2 opens phone activation and finishes the activity, but only under forced
            // registration. Code 1 opens activation with IS_MLS set and then notifies the
            // observers. Every other code, including 2 without forced registration, only posts
            // notifyShouldHide(false).
            if (buttonClick == 2 && isForceRegistration) {
                intent = IntentFactory
                        .createIntent(getActivity(), QuaveVexIntents.ACTIVATE_PHONE.toString());

                startActivity(intent);

                getActivity().finish();
            } else if (buttonClick == 1) {
                intent = QuaveVexIntents.ACTIVATE_PHONE.createIntent(getActivity());
                intent.putExtra("IS_MLS", true);
                startActivity(intent);

                UIThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MLSPromoNotifier.getInstance().notifyShouldHide(false);
                    }
                });
            } else {
                UIThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MLSPromoNotifier.getInstance().notifyShouldHide(false);
                    }
                });
            }
        }

        @JavascriptInterface
        public void trace(String details) {

            if (LogFacade.isLoggable(tag, 3)) {
                if (!TextUtils.isEmpty(details)) {
                    LogFacade.debug(tag, details);
                }
            }
        }
    }

    private String getPromoUrl() {
        // The application context is used so the lookup does not hold on to the activity.
        ConfigManager configManager = ConfigManager.getInstance(getActivity().getApplicationContext());
        StringBuilder configuredUrl = new StringBuilder(configManager.getStringConfig(
                ConfigManager.Configuration.MLS_PROMO_URL));
        return configuredUrl.toString();
    }
}
