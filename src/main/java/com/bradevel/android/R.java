package com.bradevel.android;

public final class R {
    private R() {
    }

    public static final class array {
        public static int supported_languages = 2130903040;

        private array() {
        }
    }

    public static final class drawable {
        public static int ic_language = 2131230830;
        public static int flag_au = 2131230807;
        public static int flag_ca = 2131230808;
        public static int flag_ch = 2131230809;
        public static int flag_de = 2131230810;
        public static int flag_fi = 2131230811;
        public static int flag_fr = 2131230812;
        public static int flag_gb = 2131230813;
        public static int flag_jp = 2131230814;
        public static int flag_nl = 2131230815;
        public static int flag_pl = 2131230816;
        public static int flag_ru = 2131230817;
        public static int flag_se = 2131230818;
        public static int flag_sg = 2131230819;
        public static int flag_tr = 2131230820;
        public static int flag_ua = 2131230821;
        public static int flag_us = 2131230822;

        public static int windows_icon = 2131230850;

        public static int ic_unlocked = 2131230833;
        public static int ic_sun = 2131230832;
        public static int ic_moon = 2131230831;
        public static int windows_mark = 2131230851;
        public static int pin_24dp = 2131230852;
        public static int world_24dp = 2131230853;

        private drawable() {
        }
    }

    public static final class font {
        public static int inter = 2131296256;

        private font() {
        }
    }

    public static final class string {
        public static int ui_sign_in = 2131624132;
        public static int ui_sign_in_hint = 2131624133;
        public static int ui_create_account = 2131624075;
        public static int ui_back_sign_in = 2131624064;
        public static int ui_send_reset = 2131624129;
        public static int ui_reset_password = 2131624125;
        public static int ui_token_link = 2131624140;
        public static int ui_forgot_password = 2131624086;
        public static int ui_forgot_question = 2131624087;
        public static int ui_remove_question = 2131624123;
        public static int ui_resend_verification = 2131624124;
        public static int ui_enter_reset = 2131624084;
        public static int ui_back_settings = 2131624063;
        public static int ui_verify_email = 2131624145;
        public static int ui_waiting_payment = 2131624146;
        public static int vpn_unprotected = 2131624152;

        public static int ui_home = 2131624089;
        public static int ui_locations = 2131624095;
        public static int ui_settings = 2131624130;
        public static int ui_account = 2131624057;

        public static int vpn_protected = 2131624151;
        public static int ui_recenter = 2131624112;
        public static int ui_sign_out = 2131624134;
        public static int ui_approximate = 2131624061;
        public static int ui_clear_server = 2131624069;
        public static int ui_connect = 2131624071;
        public static int ui_disconnect = 2131624079;
        public static int ui_language = 2131624092;
        public static int ui_devices = 2131624078;
        public static int ui_manage_vpn_devices = 2131624097;
        public static int ui_measuring = 2131624098;
        public static int ui_appearance = 2131624060;
        public static int vpn_automatic_location = 2131624150;
        public static int ui_system = 2131624138;

        public static int ui_light = 2131624094;

        public static int ui_dark = 2131624076;

        public static int ui_price_days = 2131624109;
        public static int ui_no_plans = 2131624104;
        public static int ui_no_subscription = 2131624105;
        public static int ui_promo = 2131624110;
        public static int ui_checkout = 2131624067;
        public static int ui_resume_renewal = 2131624126;
        public static int ui_refresh_subscription = 2131624117;
        public static int ui_redeem = 2131624114;
        public static int ui_cancel_renewal = 2131624065;

        public static int ui_access_until = 2131624056;
        public static int ui_traffic = 2131624141;
        public static int ui_activation_code = 2131624059;

        public static int ui_this_device = 2131624139;
        public static int ui_switch_hint = 2131624137;
        public static int ui_slots = 2131624135;
        public static int ui_account_unavailable = 2131624058;
        public static int ui_enter_verification = 2131624085;
        public static int ui_password_length = 2131624107;
        public static int ui_password = 2131624106;
        public static int ui_email = 2131624082;
        public static int ui_email_confirm = 2131624083;
        public static int ui_registered_slots = 2131624118;
        public static int ui_free_slots = 2131624088;
        public static int ui_remove_current_hint = 2131624120;
        public static int ui_remove_other_hint = 2131624122;
        public static int ui_connection_failed = 2131624074;
        public static int ui_zoom_out = 2131624149;
        public static int ui_zoom_in = 2131624148;
        public static int ui_welcome = 2131624147;
        public static int ui_download = 2131624081;
        public static int ui_remove_named = 2131624121;
        public static int ui_available_plans = 2131624062;
        public static int ui_last_minute = 2131624093;
        public static int ui_connecting = 2131624073;
        public static int ui_disconnecting = 2131624080;

        public static int ui_connected = 2131624072;
        public static int ui_keep_device = 2131624091;
        public static int ui_payment_status = 2131624108;
        public static int ui_upload = 2131624143;
        public static int ui_show_servers = 2131624131;
        public static int ui_no_invoices = 2131624101;
        public static int ui_invoices = 2131624090;
        public static int ui_refresh_devices = 2131624115;
        public static int ui_code = 2131624070;
        public static int ui_refresh_locations = 2131624116;

        public static int ui_traffic_unavailable = 2131624142;
        public static int ui_no_locations = 2131624102;
        public static int ui_manage_devices = 2131624096;
        public static int ui_no_matches = 2131624103;
        public static int ui_search_locations = 2131624128;
        public static int ui_quick_connect = 2131624111;
        public static int ui_no_devices = 2131624100;
        public static int ui_check_email = 2131624066;
        public static int ui_clear_search = 2131624068;
        public static int ui_device_slot = 2131624077;
        public static int ui_new_password = 2131624099;
        public static int ui_recover = 2131624113;
        public static int ui_remove = 2131624119;
        public static int ui_search_languages = 2131624127;
        public static int ui_subscription = 2131624136;
        public static int ui_verification_hint = 2131624144;
        public static int app_name = 2131624160;
        public static int pin = 2131624153;
        public static int choose_location = 2131624154;
        public static int manage_devices = 2131624155;
        public static int reload = 2131624156;
        public static int connect_location = 2131624157;
        public static int connect_fastest = 2131624158;
        public static int disconnect = 2131624159;

        private string() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131820544;
        public static int locales = 2131820546;

        private xml() {
        }
    }
}
