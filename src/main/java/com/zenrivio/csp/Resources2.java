/*
 * Collects integer Android string resource ids as static fields of the nested StringIds holder.
 * Code can pass them to Context.getString and similar calls without a generated R class. Most
 * fields are compile-time constants with initializers. Sixteen csp_ and cdc_ fields plus
 * app_short_name are blank finals assigned in the static block when the class is initialized. Each
 * value must equal the id that the packaged resource table gives that string; otherwise a lookup
 * returns a different string or throws Resources.NotFoundException.
 */
package com.zenrivio.csp;

/**
 *  String resource IDs.
 */
public final class Resources2 {
	
	/**
	 * Fields with an initializer are constant expressions, so javac copies their values into every
	 * class that reads them; after one is changed, callers compiled earlier keep the old number
	 * until they are recompiled.
	 */
	public static final class StringIds {
		/**
		 * The string Id for application short name used in the code 
		 */
		public static final int app_short_name;

		/**
		 * The string ID for app locale
		 */
		public static final int ws_app_locale = 2131167882;
		
        /**
         * String for empty
         */
        public static final int empty = 2131167710;

        /** CSP client-id key */
        public static final int csp_client_id_key;

        /** CSP provision-id key */
        public static final int csp_provision_id_key;

        /** CSP package-id key */
        public static final int csp_package_id_key;

        /** CSP product-id key */
        public static final int csp_product_id_key;
        
        /** CSP affiliate ID */
        public static final int csp_aff_id;

        /** CSP SubRefID */
        public static final int csp_sub_ref_id_key;

        /** CSP branding ID */
        public static final int csp_branding_id_key;

        /** CSP vendor key */
        public static final int csp_vendor_key;

        /** CSP MyAccount-ID key */
        public static final int csp_my_account_id_key;

        /** CDC caller */
        public static final int cdc_caller_type_key;
        /**
         * A blank final like its neighbours: reading it goes through the field at run time and
         * first triggers the static block, and it cannot serve as a switch case label because it
         * is not a constant expression.
         */
        public static final int cdc_caller_type_value;

        /** CDC app-id key */
        public static final int cdc_app_id_key;

        /** CDC MyAccount-ID key */
        public static final int cdc_my_account_id_key;

        /** CSP encryption key/value */
        public static final int csp_encryption_key;

        /** CSP encryption key/value */
        public static final int csp_encryption_value;

        /** CSP user info */
        public static final int csp_user_info;
        
		/** core mms package name */
		public final static int core_mms_package_id = 2131167691;
	    /**
	     * Unlike the blank finals above, these three are constants, so they can appear in case
	     * labels and annotation values.
	     */
	    public static final int upsell_bar_title = 2131166376;
	    public static final int upsell_notification_title = 2131166377;
	    public static final int upsell_premium_label = 2131166379;

        // Account state feature names
        public static final int feature_aa  = 2131167711;
        /**
         * Each holds a resource id, not the feature name text; compare against a name only after
         * resolving the id with getString.
         */
        public static final int feature_sa  = 2131167729;
        public static final int feature_so  = 2131167732;
        public static final int feature_mmc = 2131165824;
        public static final int feature_vsm = 2131167736;
        public static final int feature_track = 2131167734;
        public static final int feature_track_sim = 2131167735;
        public static final int feature_wipe = 2131167740;
        public static final int feature_lock = 2131167722;
        public static final int feature_mugshot = 2131167726;
        public static final int feature_ws = 2131167741;
        public static final int feature_expired_subtext = 2131165823;

        public static final int start_accessibility = 2131166255;
        /**
         * None of these values is derived from another, so each has to be kept in step with its
         * own resource separately.
         */
        public static final int toast_logging_enabled = 2131166317;
        public static final int toast_logging_stopped = 2131166318;
        public static final int toast_accessibility = 2131166316;
        public static final int Wearables_iot = 2131165215;
        public static final int mmc_module_summary = 2131165935;
        public static final int mmc_module_name = 2131165934;
        public static final int app_name = 2131167683;
        public static final int company_name = 2131165607;
        public static final int lockapps_string = 2131165898;
        // Payment strings
        public static final int ws_payment_license_full = 2131167335;
        /**
         * The three payment license ids are independent values; nothing in this class ties them to
         * a license state, so picking one is left to the code that reads them.
         */
        public static final int ws_payment_license_free = 2131167334;
        public static final int ws_payment_license_trial = 2131167336;

        public static final int balloon_notification_text = 2131165549;
        public static final int wifi_toast_arp_spoof_detected = 2131166796;

        /**
         * An id like the rest; the version text lives in the string resource it points to, not in
         * this field.
         */
        public static final int build_version = 2131167686;

        // ids for WS module
        public static final int ws_def_lock_msg = 2131167063;
        public static final int ws_def_lock_msg_buddy = 2131167064;
        public static final int ws_buddies_anonymous = 2131166997;
        /**
         * ws_buddies_or, ws_buddies_comma and ws_buddies_and are listed out of numeric order;
         * their order here carries no meaning.
         */
        public static final int ws_buddies_or = 2131166999;
        public static final int ws_buddies_comma = 2131166998;
        public static final int ws_buddies_and = 2131166996;
        public static final int ws_no_permissions_tips = 2131167305;
        public static final int ws_device_admin_reason = 2131167079;

        // Service URL
        public static final int service_url = 2131166207;
        public static final int config_about = 2131165608;
        // Legal URL
        public static final int legal_url = 2131165895;

        /**
         * Like service_url and legal_url above, these hold resource ids, not addresses; the link
         * text comes only from resolving the id with getString.
         */
        public static final int upgrade_playstore_url = 2131167877;
        public static final int mcafee_home_url = 2131167824;

        public static final int enable_access_guide_title = 2131165805;
        public static final int enable_access_to_this_feature = 2131165806;
        public static final int go_to_main_menu = 2131165842;

        //Risk Banner Resource Strings
        public static final int riskbanner_safe_title = 2131166109;
        public static final int btn_turn_off= 2131165573;
        public static final int btn_let_on= 2131165571;

        // Report string
        public static final int report_state_uptodate = 2131166107;
        /**
         * Six separate report_state ids; nothing in this class selects between them, so the
         * wording for a given age is chosen wherever they are read.
         */
        public static final int report_state_lessthan_an_hour_ago = 2131166105;
        public static final int report_state_hours_ago = 2131166104;
        public static final int report_state_days_1 = 2131166102;
        public static final int report_state_days_other = 2131166103;
        public static final int report_state_over_six_months = 2131166106;

        public static final int auto_security_reminder_dialog_msg = 2131165539;
        public static final int auto_security_reminder_dialog_btn_no = 2131165538;
        public static final int auto_security_reminder_dialog_btn_later = 2131165537;

        public static final int about_msg = 2131165229;
        public static final int about_msg_simplified_version = 2131165230;
        public static final int refresh_string = 2131166101;
        public static final int none_string = 2131165968;
        public static final int notification_title = 2131165978;
        public static final int privacy_string = 2131166053;
        public static final int uninstall_string = 2131166370;
        public static final int disconnect_string = 2131165756;
        public static final int activate_now = 2131165255;
        public static final int about_feedback_url = 2131165220;

        public static final int securityscan_string = 2131166206;
        public static final int ok_string = 2131165984;
        public static final int aceept_string = 2131165249;

        public static final int state_on = 2131166261;
        public static final int state_off = 2131166260;

        public static final int wear_main_title = 2131166760;

        /**
         * final static and static final are the same modifiers in another order, so these fields
         * are constants just like the static final ones.
         */
        public final static int not_now = 2131165969;

        public final static int btn_done = 2131165570;
        public final static int btn_close = 2131165569;

        public final static int buy_button = 2131165575;

        //notification related
        public final static int notification_multiple = 2131165974;
        public final static int notification_one = 2131165976;
        public final static int notification_none = 2131165975;
        public static final int notification_guideline_one= 2131165973;
        public static final int notification_guideline_multiple= 2131165972;
        public static final int header_enrichment_url = 2131165844;
        public static final int header_recommendations = 2131165846;
        public static final int header_notification = 2131165845;
        /**
         * The _511 and _one variants have distinct values; this class does not choose between
         * them.
         */
        public final static int title_enable_accessibility = 2131166312;
        public final static int title_enable_accessibility_511 = 2131166313;
        public final static int title_enable_accessibility_511_one = 2131166314;
        public final static int system_settings_toast = 2131166285;
        public final static int desc_enable_accessibility = 2131165706;
        public final static int desc_enable_accessibility_511 = 2131165707;
        public final static int steps_enable_accessibility = 2131166262;

        public final static int title_enable_accessibility_one = 2131166315;
        public final static int notification_content_recent = 2131165971;
        public final static int loading = 2131165897;
        public final static int help_wait = 2131165855;
        public final static int help_error_no_config = 2131165848;
        public final static int help_error_title = 2131165850;
        public final static int help_error_text = 2131165849;
        public final static int help_no_connection = 2131165851;
        public final static int help_no_connection_msg_with_tutorial = 2131165853;
        public final static int help_no_connection_msg_tutorial_link = 2131165852;
        public final static int help_no_connection_msg_without_tutorial = 2131165854;

        public final static int missing_permission = 2131165932;

        public final static int got_it = 2131165843;

        public final static int menu_settings = 2131165930;
        public final static int menu_notifications = 2131165927;
        public final static int menu_help = 2131165926;
        public final static int menu_about = 2131165925;
        public final static int menu_security_report = 2131165929;
        public final static int menu_tutorial = 2131165931;
        public final static int menu_open_source_licenses = 2131165928;

        public final static int security_report_summary = 2131166205;
        public static final int ignore_optimization_ntf_toast_ignored = 2131165860;
        public static final int ignore_optimization_ntf_toast_not_ignored = 2131165861;

        public static final int draw_over_apps_tip = 2131165804;

        /**
         * These are the last constants before the static block; a new id given a plain initializer
         * stays a compile-time constant, while one assigned in the block below becomes a blank
         * final.
         */
        public static final int user_feedback_dialog_liked_no = 2131166387;
        public static final int user_feedback_dialog_liked_yes = 2131166388;
        public static final int user_feedback_dialog_text = 2131166389;

        static {
            // Runs once, when StringIds is first initialized, for example on the first read of one
            // of these blank finals; each blank final must be assigned exactly once here or the
            // class does not compile.
            app_short_name = 2131167684;
            cdc_app_id_key = 2131167687;
            cdc_caller_type_key = 2131167688;
            cdc_caller_type_value = 2131167689;
            cdc_my_account_id_key = 2131167690;
            csp_aff_id = 2131167692;
            csp_branding_id_key = 2131167693;
            csp_client_id_key = 2131167694;
            csp_encryption_key = 2131167695;
            csp_encryption_value = 2131167696;
            csp_my_account_id_key = 2131167697;
            csp_package_id_key = 2131167698;
            csp_product_id_key = 2131167699;
            csp_provision_id_key = 2131167700;
            csp_sub_ref_id_key = 2131167701;
            csp_user_info = 2131167702;
            // Seventeen assignments in all, matching the seventeen blank finals declared above one
            // for one.
            csp_vendor_key = 2131167703;
        }
    }
}
