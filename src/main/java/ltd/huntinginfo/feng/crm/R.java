package ltd.huntinginfo.feng.crm;

public final class R {

    private R() {
    }

    public static final class color {

        public static int feng_auth_dark_danger_bg = 2131034168;

        public static int feng_auth_dark_divider = 2131034169;

        public static int feng_auth_light_control_border = 2131034170;

        public static int feng_auth_light_danger = 2131034171;

        public static int feng_auth_light_danger_bg = 2131034172;

        public static int feng_auth_light_divider = 2131034173;

        public static int feng_auth_light_link = 2131034174;

        public static int feng_auth_light_page = 2131034175;

        public static int feng_auth_light_ripple = 2131034176;

        public static int feng_auth_light_surface = 2131034177;

        public static int feng_auth_light_text_body = 2131034178;

        public static int feng_auth_light_text_hint = 2131034179;

        public static int feng_auth_light_text_strong = 2131034180;

        public static int feng_brand_dark = 2131034181;

        public static int feng_button_default = 2131034182;

        public static int feng_button_primary = 2131034183;

        public static int feng_button_primary_text = 2131034184;

        public static int feng_control_border = 2131034185;

        public static int feng_launch_background = 2131034186;

        public static int feng_link = 2131034187;

        public static int feng_ripple = 2131034188;

        public static int feng_state_danger = 2131034189;

        public static int feng_state_warning = 2131034190;

        public static int feng_state_warning_bg = 2131034191;

        public static int feng_state_warning_border = 2131034192;

        public static int feng_text_body = 2131034193;

        public static int feng_text_hint = 2131034194;

        public static int feng_text_strong = 2131034195;

        public static int ic_launcher_background = 2131034200;

        private color() {
        }
    }

    public static final class drawable {

        public static int feng_alert_warning = 2131165273;

        public static int feng_button_default = 2131165274;

        public static int feng_button_primary = 2131165275;

        public static int feng_button_text = 2131165276;

        public static int feng_hero_warning = 2131165277;

        public static int feng_ic_close = 2131165278;

        public static int feng_ic_globe = 2131165279;

        public static int feng_ic_hourglass = 2131165280;

        public static int feng_ic_lock = 2131165281;

        public static int feng_ic_puzzle = 2131165282;

        public static int feng_splash_icon = 2131165283;

        private drawable() {
        }
    }

    public static final class id {

        public static int feng_auth_address = 2131230814;

        public static int feng_auth_back = 2131230815;

        public static int feng_auth_bar = 2131230816;

        public static int feng_auth_body = 2131230817;

        public static int feng_auth_close = 2131230818;

        public static int feng_auth_copy = 2131230819;

        public static int feng_auth_diagnostic = 2131230820;

        public static int feng_auth_divider = 2131230821;

        public static int feng_auth_failed = 2131230822;

        public static int feng_auth_failed_hero = 2131230823;

        public static int feng_auth_failed_icon = 2131230824;

        public static int feng_auth_failed_text = 2131230825;

        public static int feng_auth_failed_title = 2131230826;

        public static int feng_auth_going = 2131230827;

        public static int feng_auth_going_text = 2131230828;

        public static int feng_auth_heading = 2131230829;

        public static int feng_auth_progress = 2131230830;

        public static int feng_auth_retry = 2131230831;

        public static int feng_auth_root = 2131230832;

        public static int feng_auth_spinner = 2131230833;

        public static int feng_auth_title = 2131230834;

        public static int feng_auth_web_holder = 2131230835;

        public static int feng_startup_body = 2131230836;

        public static int feng_startup_diagnostic = 2131230837;

        public static int feng_startup_exit = 2131230838;

        public static int feng_startup_inline_error = 2131230839;

        public static int feng_startup_mobile_web_address = 2131230840;

        public static int feng_startup_open_mobile_web = 2131230841;

        public static int feng_startup_retry = 2131230842;

        public static int feng_startup_root = 2131230843;

        public static int feng_startup_title = 2131230844;

        public static int feng_webview_alert = 2131230845;

        public static int feng_webview_body = 2131230846;

        public static int feng_webview_exit = 2131230847;

        public static int feng_webview_inline_error = 2131230848;

        public static int feng_webview_mobile_web_address = 2131230849;

        public static int feng_webview_open_mobile_web = 2131230850;

        public static int feng_webview_open_store = 2131230851;

        public static int feng_webview_recheck = 2131230852;

        public static int feng_webview_root = 2131230853;

        public static int feng_webview_steps = 2131230854;

        public static int feng_webview_title = 2131230855;

        private id() {
        }
    }

    public static final class layout {

        public static int activity_main = 2131427356;

        public static int feng_auth_handoff = 2131427361;

        public static int feng_startup_stalled = 2131427362;

        public static int feng_webview_too_old = 2131427363;

        private layout() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 2131492864;

        public static int ic_launcher_foreground = 2131492865;

        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {

        public static int title_activity_main = 2131558489;

        public static int package_name = 2131558486;

        public static int custom_url_scheme = 2131558437;

        public static int feng_auth_address_trial = 2131558441;

        public static int feng_auth_back = 2131558442;

        public static int feng_auth_close = 2131558443;

        public static int feng_auth_copied = 2131558444;

        public static int feng_auth_copy = 2131558445;

        public static int feng_auth_copy_description = 2131558446;

        public static int feng_auth_diagnostic = 2131558447;

        public static int feng_auth_diagnostic_label = 2131558448;

        public static int feng_auth_failed_title = 2131558449;

        public static int feng_auth_going = 2131558450;

        public static int feng_auth_heading_plain = 2131558451;

        public static int feng_auth_heading_secure = 2131558452;

        public static int feng_auth_heading_trial = 2131558453;

        public static int feng_auth_reason_certificate = 2131558454;

        public static int feng_auth_reason_offline = 2131558455;

        public static int feng_auth_reason_server = 2131558456;

        public static int feng_auth_reason_timeout = 2131558457;

        public static int feng_auth_retry = 2131558458;

        public static int feng_auth_title = 2131558459;

        public static int feng_startup_body = 2131558460;

        public static int feng_startup_diagnostic = 2131558461;

        public static int feng_startup_exit = 2131558462;

        public static int feng_startup_gave_up_body = 2131558463;

        public static int feng_startup_gave_up_title = 2131558464;

        public static int feng_startup_retry = 2131558465;

        public static int feng_startup_title = 2131558466;

        public static int feng_webview_body = 2131558467;

        public static int feng_webview_body_unknown = 2131558468;

        public static int feng_webview_exit = 2131558469;

        public static int feng_webview_mobile_web_address = 2131558470;

        public static int feng_webview_mobile_web_address_trial = 2131558471;

        public static int feng_webview_no_browser = 2131558472;

        public static int feng_webview_no_store = 2131558473;

        public static int feng_webview_open_mobile_web = 2131558474;

        public static int feng_webview_open_mobile_web_description = 2131558475;

        public static int feng_webview_open_store = 2131558476;

        public static int feng_webview_recheck = 2131558477;

        public static int feng_webview_step_1 = 2131558478;

        public static int feng_webview_step_2 = 2131558479;

        public static int feng_webview_step_3 = 2131558480;

        public static int feng_webview_steps_description = 2131558481;

        public static int feng_webview_still_old = 2131558482;

        public static int feng_webview_still_unknown = 2131558483;

        public static int feng_webview_title = 2131558484;

        private string() {
        }
    }

    public static final class style {

        public static int AppTheme_NoActionBarLaunch = 2131623943;

        public static int AppTheme_NoActionBar = 2131623942;

        public static int AppTheme = 2131623941;

        private style() {
        }
    }

    public static final class xml {

        public static int config = 2131755008;

        public static int file_paths = 2131755009;

        public static int network_security_config = 2131755011;

        private xml() {
        }
    }
}
