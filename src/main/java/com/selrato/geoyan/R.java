package com.selrato.geoyan;

public final class R {

    private R() {}

    public static final class id {
        private id() {}

        // Shared
        public static int native_auth_progress = 2131296612;
        public static int native_auth_error = 2131296607;
        public static int native_auth_submit = 2131296615;

        // Full-screen panel switcher
        public static int native_auth_panel_phone = 2131296609;
        public static int native_auth_panel_email = 2131296608;
        public static int native_auth_tab_phone = 2131296619;
        public static int native_auth_tab_email = 2131296616;
        public static int native_auth_tab_phone_indicator = 2131296620;
        public static int native_auth_tab_email_indicator = 2131296617;
        public static int native_auth_tab_phone_label = 2131296621;
        public static int native_auth_tab_email_label = 2131296618;

        // Phone flow
        public static int native_auth_phone = 2131296611;
        public static int native_auth_captcha = 2131296602;
        public static int native_auth_captcha_image = 2131296603;
        public static int native_auth_send_code = 2131296613;
        public static int native_auth_sms_code = 2131296614;

        // Email flow
        public static int native_auth_email = 2131296604;
        public static int native_auth_email_captcha = 2131296605;
        public static int native_auth_email_captcha_image = 2131296606;
        public static int native_auth_password = 2131296610;
        public static int native_auth_verify_signin = 2131296623;

        // Trial link
        public static int native_auth_trial_link = 2131296622;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131492894;
        public static int activity_native_auth = 2131492895;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int title_activity_main = 2131755262;

        // Shared
        public static int package_name = 2131755245;
        public static int native_auth_brand = 2131755206;
        public static int native_auth_sms_cooldown = 2131755232;
        public static int native_auth_error_required = 2131755219;
        public static int native_auth_error_invalid_code = 2131755213;
        public static int native_auth_error_network = 2131755218;

        // Phone flow
        public static int native_auth_phone_hint = 2131755226;
        public static int native_auth_send_code = 2131755229;
        public static int native_auth_sms_code_hint = 2131755230;
        public static int native_auth_submit = 2131755233;
        public static int native_auth_title = 2131755237;
        public static int native_auth_error_invalid_email = 2131755215;
        public static int native_auth_error_missing_token = 2131755217;
        public static int native_auth_error_sms_send = 2131755220;
        public static int native_auth_phone_country = 2131755225;
        public static int native_auth_phone_label = 2131755227;
        public static int native_auth_resend_code = 2131755228;
        public static int native_auth_sms_code_label = 2131755231;

        // Captcha
        public static int native_auth_captcha_hint = 2131755207;
        public static int native_auth_captcha_label = 2131755208;
        public static int native_auth_captcha_loading = 2131755209;
        public static int native_auth_error_invalid_captcha = 2131755212;

        // Email flow
        public static int native_auth_email_hint = 2131755210;
        public static int native_auth_email_label = 2131755211;
        public static int native_auth_password_hint = 2131755223;
        public static int native_auth_password_label = 2131755224;
        public static int native_auth_verify_and_signin = 2131755241;

        // Tabs
        public static int native_auth_tab_email = 2131755235;
        public static int native_auth_tab_phone = 2131755236;

        // Deep-link scheme
        public static int custom_url_scheme = 2131755076;
        public static int public_url_scheme = 2131755251;

        // Device Register
        public static int native_auth_subtitle = 2131755234;
        public static int native_auth_error_invalid_phone = 2131755216;
        public static int native_auth_error_invalid_credentials = 2131755214;
        public static int native_auth_trial_subtitle = 2131755240;
        public static int native_auth_trial_link = 2131755238;
        public static int native_auth_trial_link_loading = 2131755239;
        public static int native_auth_error_trial_generic = 2131755221;
        public static int native_auth_error_trial_limit = 2131755222;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820556;
        public static int AppTheme_NoActionBarLaunch = 2131820557;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131230897;
        public static int ic_launcher_foreground = 2131230898;
        public static int ic_launcher_monochrome = 2131230899;
        public static int ic_stat_geoyan = 2131230910;
        public static int splash = 2131230995;

        // Native auth drawables
        public static int native_auth_button = 2131230972;
        public static int native_auth_button_secondary = 2131230973;
        public static int native_auth_card = 2131230975;
        public static int native_auth_captcha_bg = 2131230974;
        public static int native_auth_input = 2131230976;
        public static int native_auth_input_focus = 2131230977;
        public static int native_auth_tab_indicator = 2131230978;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131099768;

        // Palette for the native auth surface.
        public static int native_auth_background = 2131100596;
        public static int native_auth_card_bg = 2131100602;
        public static int native_auth_card_border = 2131100603;
        public static int native_auth_input_bg = 2131100605;
        public static int native_auth_input_border = 2131100606;
        public static int native_auth_input_focus_border = 2131100607;
        public static int native_auth_button_text = 2131100600;
        public static int native_auth_button_pressed = 2131100599;
        public static int native_auth_button_disabled = 2131100598;
        public static int native_auth_text = 2131100615;
        public static int native_auth_secondary = 2131100610;
        public static int native_auth_link = 2131100608;
        public static int native_auth_error = 2131100604;
        public static int native_auth_placeholder = 2131100609;
        public static int native_auth_tab_indicator = 2131100611;
        public static int native_auth_tab_underline = 2131100614;
        public static int native_auth_tab_text_active = 2131100612;
        public static int native_auth_tab_text_inactive = 2131100613;
        public static int native_auth_captcha_bg = 2131100601;
        public static int native_auth_brand = 2131100597;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;
    }
}
