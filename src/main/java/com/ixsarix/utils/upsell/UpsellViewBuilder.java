/*
 * Fills a LinearLayout with the upsell comparison table: a header row labelled premium and free,
 * then one row per visible feature from the raw ws_feature_list resource. populate parses that
 * resource through FeatureListParser into the static features list, reads two padding dimensions,
 * and calls addFeatureRow for each entry in order. addFeatureRow relies on getFeatureTitle, which
 * returns the title text and also sets the static flags showSafeBrowsingSub and hideFeature for
 * the feature just looked up. The row reads those flags afterwards, so the title lookup must come
 * before the check-mark and add decisions. All state is static and rebuilt on each populate call.
 */
package com.ixsarix.utils.upsell;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.intel.android.logging.LogFacade;
import com.zenrivio.resources.ResourceIds;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DeviceIdUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class UpsellViewBuilder {

    private final static String tag = UpsellViewBuilder.class.getSimpleName();
    /**
     * populate sets these before any row is built; addFeatureRow uses them as left padding for
     * heading and sub-feature titles.
     */
    private static int headingPaddingLeft = 0;
    private static int subLinePaddingLeft = 0;
    /**
     * Holds the last parsed list; addFeatureRow also uses it to find each row's position for the
     * alternating colours.
     */
    private static ArrayList<Feature> features = null;
    private static boolean showSafeBrowsingSub = false;
    private static boolean hideFeature = false;

    private static String getFeatureTitle(Context ctx, int feat) {
        int stringId = -1;
        // Both flags are reset on every lookup so a value left by the previous feature never
        // carries over. Only code 9 sets showSafeBrowsingSub, and only codes 10, 21 and 22 can set
        // hideFeature.
        showSafeBrowsingSub = false;
        hideFeature = false;
        switch (feat) {
            case 1:
                stringId = ResourceIds.string.ws_upsell_head_security;
                break;
            case 2:
                stringId = ResourceIds.string.ws_upsell_sub_av_scan;
                break;
            case 3:
                stringId = ResourceIds.string.ws_upsell_sub_safe_dialer;
                break;
            case 4:
                stringId = ResourceIds.string.ws_upsell_head_privacy_manager;
                break;
            case 5:
                stringId = ResourceIds.string.ws_upsell_sub_data_exposure_risk_check;
                break;
            case 6:
                stringId = ResourceIds.string.lockapps_string;
                break;
            case 7:
                stringId = ResourceIds.string.ws_upsell_sub_app_profile;
                break;
            case 8:
                // Before KitKat the combined call and SMS filter label is used; from KitKat on,
                // the call-only filter label.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    stringId = ResourceIds.string.ws_upsell_sub_call_and_sms_filter;
                } else {
                    stringId = ResourceIds.string.ws_upsell_sub_call_filter;
                }
                break;

            case 9:
                stringId = ResourceIds.string.ws_upsell_head_safe_browsing;
                showSafeBrowsingSub = true;
                break;
            case 10:
                hideFeature = !WSFeatureConfig.EMugshot.isAvailable(ctx);
                stringId = ResourceIds.string.ws_upsell_sub_mugshot;
                break;
            case 11:
                stringId = ResourceIds.string.ws_upsell_head_backup;
                break;
            case 12:
                stringId = ResourceIds.string.ws_upsell_sub_backup_and_restore;
                break;
            case 14:
                stringId = ResourceIds.string.ws_upsell_sub_upload_media;
                break;
            case 15:
                stringId = ResourceIds.string.ws_upsell_sub_delete_data;
                break;
            case 16:
                stringId = ResourceIds.string.ws_upsell_head_missing_device;
                break;
            case 17:
                stringId = ResourceIds.string.ws_upsell_sub_locate_device;
                // On a device that passes both the vendor check and the model check, the
                // locate-device row shows the sound-alarm label instead.
                if (CommonPhoneUtils.isAmazonDevice() && isKindleFire(ctx)) {
                    stringId = ResourceIds.string.ws_upsell_sub_sound_alarm;
                }
                break;
            case 18:
                stringId = ResourceIds.string.ws_upsell_sub_sound_alarm;
                break;
            case 19:
                stringId = ResourceIds.string.ws_upsell_sub_lock_device;
                break;
            case 20:
                stringId = ResourceIds.string.ws_upsell_sub_wipe_all_data;
                break;
            case 21:
                // Hidden on devices that pass the vendor check but fail the model check, and on
                // SDK levels below Froyo.
                hideFeature = (CommonPhoneUtils.isAmazonDevice() && !isKindleFire(ctx)) || Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
                stringId = ResourceIds.string.ws_upsell_sub_factory_reset;
                break;
            case 22:
                // Hidden when the ARP table cannot be opened.
                hideFeature = !isArpReadable();
                stringId = ResourceIds.string.ws_upsell_sub_unsecure_wifi;
                break;
            case 23:
                stringId = ResourceIds.string.ws_upsell_head_optimizer;
                break;
            case 24:
                stringId = ResourceIds.string.ws_upsell_sub_op_bo;
                break;
            case 25:
                stringId = ResourceIds.string.ws_upsell_sub_op_mc;
                break;
            case 26:
                stringId = ResourceIds.string.ws_upsell_sub_op_sc;
                break;
            case 27:
                stringId = ResourceIds.string.ws_upsell_sub_op_dm;
                break;
            case 28:
                stringId = ResourceIds.string.ws_upsell_head_iot;
                break;
            case 29:
                stringId = ResourceIds.string.ws_upsell_sub_iot_alert;
                break;
            case 30:
                stringId = ResourceIds.string.ws_upsell_sub_iot_prevention;
                break;
        }
        // Codes without a case, such as 13, leave stringId at -1 and give an empty title.
        return (stringId < 0) ? "" : ctx.getString(stringId);
    }

    private static ArrayList<Feature> loadFeatures(Context ctx) {
        try {
            // Cleared first so that a failed parse leaves null rather than the previous list.
            features = null;
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();
            FeatureListParser myXMLHandler = new FeatureListParser(ctx);
            xr.setContentHandler(myXMLHandler);
            // FeatureListParser filters by visibility while parsing, so the list holds only the
            // features the filter shows.
            xr.parse(new InputSource(ctx.getResources().openRawResource(ResourceIds.raw.ws_feature_list)));
            features = myXMLHandler.getFeatures();
        } catch (Exception e) {
            LogFacade.verbose(tag, "Exception = ", e);
        }
        return features;
    }

    private static void checkArpFile() throws IOException {
        // Only the open matters; FileReader throws FileNotFoundException when the file is missing
        // or cannot be opened.
        BufferedReader bufReader = new BufferedReader(new FileReader(new File("/proc/net/arp")));
        bufReader.close();
    }

    private static void addPremiumFreeHeader(Context ctx, LayoutInflater inflater, LinearLayout linearLayout) {

        View featureRow = inflater.inflate(ResourceIds.layout.upsell_view_list_item, null);
        // The header row reuses the feature-row layout, with both check images hidden and the two
        // text labels shown instead.
        featureRow.setBackgroundResource(ResourceIds.color.white);

        ImageView premiumCheck = (ImageView) featureRow.findViewById(ResourceIds.id.chk_premium);
        premiumCheck.setVisibility(View.INVISIBLE);
        ImageView freeCheck = (ImageView) featureRow.findViewById(ResourceIds.id.chk_free);
        freeCheck.setVisibility(View.INVISIBLE);

        TextView textView = (TextView) featureRow.findViewById(ResourceIds.id.label_premium);
        textView.setVisibility(View.VISIBLE);
        textView.setText(ResourceIds.string.ws_premium_label);
        textView = (TextView) featureRow.findViewById(ResourceIds.id.label_free);
        textView.setVisibility(View.VISIBLE);
        textView.setText(ResourceIds.string.ws_free_label);
        linearLayout.addView(featureRow);
    }

    public static void populate(Context ctx, LinearLayout linearLayout) {
        // The return value is not used; the loop below reads the static features field that this
        // call sets.
        loadFeatures(ctx);
        LayoutInflater inflater;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addPremiumFreeHeader(ctx, inflater, linearLayout);
        // The paddings must be read before the loop, because addFeatureRow applies them to every
        // row.
        headingPaddingLeft = ctx.getResources().getDimensionPixelOffset(ResourceIds.dimen.feature_heading_left_padding);
        subLinePaddingLeft = ctx.getResources().getDimensionPixelOffset(ResourceIds.dimen.feature_sub_line_left_padding);
        for (Feature feature : features) {
            addFeatureRow(ctx, feature, inflater, linearLayout);
        }
        // The flags left by the last row are cleared so they do not linger after populate returns.
        showSafeBrowsingSub = false;
        hideFeature = false;
    }

    private static void addFeatureRow(Context ctx, Feature feature, LayoutInflater inflater, LinearLayout linearLayout) {
        View featureRow = inflater.inflate(ResourceIds.layout.upsell_view_list_item, null);
        // Rows alternate colours by position. Index 0 gives 1, which is odd, so blue; index 1
        // gives 2, which is even, so white. indexOf returns the first equal element.
        featureRow.setBackgroundResource((features.indexOf(feature) + 1) % 2 == 0 ? ResourceIds.color.white : ResourceIds.color.feature_list_bg_blue);
        TextView textView = (TextView) featureRow.findViewById(ResourceIds.id.title);
        // This call must run before the checks below, because it sets showSafeBrowsingSub and
        // hideFeature for this feature.
        textView.setText(getFeatureTitle(ctx, feature.getTitle()));

        ImageView premiumCheck = (ImageView) featureRow.findViewById(ResourceIds.id.chk_premium);
        ImageView freeCheck = (ImageView) featureRow.findViewById(ResourceIds.id.chk_free);
        premiumCheck.setVisibility(View.INVISIBLE);
        freeCheck.setVisibility(View.INVISIBLE);
        if (!feature.isSubFeature()) {
            textView.setPadding(headingPaddingLeft, 0, 0, 0);
            textView.setTypeface(null, Typeface.BOLD);

            // Among heading rows, only the safe browsing heading gets check marks; other headings
            // stay blank.
            if (showSafeBrowsingSub) {
                premiumCheck.setVisibility(View.VISIBLE);
                if (feature.isFree()) {
                    freeCheck.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Sub-feature rows always show the premium check and add the free check when the
            // parser marked the feature free.
            textView.setPadding(subLinePaddingLeft, 0, 0, 0);
            premiumCheck.setVisibility(View.VISIBLE);
            if (feature.isFree()) {
                freeCheck.setVisibility(View.VISIBLE);
            }
        }
        // A hidden feature's row is built but never attached. Striping is still based on list
        // position, so two rows of the same colour can end up next to each other.
        if (!hideFeature) {
            linearLayout.addView(featureRow);
        }
    }

    private static boolean isArpReadable() {
        boolean status;
        try {
            checkArpFile();
            status = true;
        } catch (FileNotFoundException ex) {
            status = false;
        } catch (IOException ex) {
            status = true;
        }
        return status;
    }

    private static boolean isKindleFire(Context ctx) {
        // Compares the reported device model with one fixed string, ignoring case.
        return DeviceIdUtils.getDeviceModel().equalsIgnoreCase("Kindle Fire");
    }
}
