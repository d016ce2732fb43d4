package jp.co.obraria.android.lib.social;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int appear_animation = 2130837516;
        public static int fadeout = 2130837535;
        public static int hide_animation = 2130837537;
    }

    public static final class array {
        private array() {}

        public static int character_globalmenu_1 = 2130903042;
        public static int id0_globalmenu_items = 2130903046;
        public static int id10_globalmenu_items_1 = 2130903047;
        public static int id11_globalmenu_items_1 = 2130903048;
        public static int id12_globalmenu_items_1 = 2130903049;
        public static int id1_globalmenu_items_1 = 2130903050;
        public static int id2_globalmenu_items_1 = 2130903051;
        public static int id3_globalmenu_items_1 = 2130903052;
        public static int id4_globalmenu_items_1 = 2130903053;
        public static int id5_globalmenu_items_1 = 2130903054;
        public static int id6_globalmenu_items_1 = 2130903055;
        public static int id7_globalmenu_items_1 = 2130903056;
        public static int id8_globalmenu_items_1 = 2130903057;
        public static int id9_globalmenu_items_1 = 2130903058;
    }

    public static final class drawable {
        private drawable() {}

        public static int button_00_control = 2131230967;
        public static int button_01_control = 2131230968;
        public static int button_02_control = 2131230969;
        public static int button_03_control = 2131230970;
        public static int button_04_control = 2131230971;
        public static int button_05_control = 2131230972;
        public static int ic_launcher = 2131231007;
        public static int ic_push = 2131231012;
        public static int lib_social_animation = 2131231019;
        public static int lib_social_btn_00 = 2131231020;
        public static int lib_social_btn_00_off = 2131231021;
        public static int lib_social_btn_00_on = 2131231022;
        public static int lib_social_btn_01 = 2131231023;
        public static int lib_social_btn_01_off = 2131231024;
        public static int lib_social_btn_01_on = 2131231025;
        public static int lib_social_btn_02 = 2131231026;
        public static int lib_social_btn_02_off = 2131231027;
        public static int lib_social_btn_02_on = 2131231028;
        public static int lib_social_btn_03 = 2131231029;
        public static int lib_social_btn_03_off = 2131231030;
        public static int lib_social_btn_03_on = 2131231031;
        public static int lib_social_btn_04 = 2131231032;
        public static int lib_social_btn_04_off = 2131231033;
        public static int lib_social_btn_04_on = 2131231034;
        public static int lib_social_btn_05 = 2131231035;
        public static int lib_social_btn_05_off = 2131231036;
        public static int lib_social_btn_05_on = 2131231037;
        public static int lib_social_btn_launcher = 2131231038;
        public static int lib_social_btn_recovery = 2131231039;
        public static int lib_social_btn_start = 2131231040;
        public static int lib_social_downloading_background = 2131231041;
        public static int lib_social_downloading_image = 2131231042;
        public static int lib_social_loadnig_image_00 = 2131231043;
        public static int lib_social_loadnig_image_01 = 2131231044;
        public static int lib_social_progress = 2131231045;
        public static int lib_social_progress_background = 2131231046;
        public static int lib_social_progressbar = 2131231047;
        public static int lib_social_screenshot = 2131231048;
        public static int lib_social_splash = 2131231049;
    }

    public static final class id {
        private id() {}

        public static int buttonCnacel = 2131361959;
        public static int buttonOK = 2131361960;
        public static int buttonRetry = 2131361962;
        public static int caution_message = 2131361964;
        public static int downloadDialog = 2131361998;
        public static int download_zip_count_text = 2131361999;
        public static int downloading_background_image = 2131362000;
        public static int downloading_caution_message_text = 2131362001;
        public static int downloading_image = 2131362002;
        public static int errorDialog = 2131362010;
        public static int globalmenu = 2131362033;
        public static int lib_social_00 = 2131362068;
        public static int lib_social_01 = 2131362069;
        public static int lib_social_02 = 2131362070;
        public static int lib_social_03 = 2131362071;
        public static int lib_social_04 = 2131362072;
        public static int lib_social_05 = 2131362073;
        public static int lib_social_activity_inquiry = 2131362074;
        public static int lib_social_btn_facebook = 2131362076;
        public static int lib_social_btn_inquiry = 2131362077;
        public static int lib_social_btn_recovery = 2131362079;
        public static int lib_social_btn_start = 2131362080;
        public static int lib_social_imageview = 2131362081;
        public static int lib_social_progress_bar = 2131362082;
        public static int lib_social_reload_button = 2131362083;
        public static int lib_social_reload_layout = 2131362084;
        public static int lib_social_splashscreen = 2131362085;
        public static int lib_social_version = 2131362086;
        public static int lib_social_webview = 2131362087;
        public static int lib_social_webview_inquiry = 2131362088;
        public static int messageView1 = 2131362102;
        public static int messageView2 = 2131362103;
        public static int other_views = 2131362130;
        public static int otherbutton_layout = 2131362131;
        public static int player = 2131362137;
        public static int progressBar = 2131362141;
        public static int progressBar1 = 2131362142;
        public static int text = 2131362223;
        public static int webview = 2131362262;
        public static int youtubeview = 2131362268;
    }

    public static final class integer {
        private integer() {}

        public static int request_id_video_activity = 2131427349;
    }

    public static final class layout {
        private layout() {}

        public static int dialog = 2131558460;
        public static int lib_social_activity_download = 2131558476;
        public static int lib_social_activity_inquiry = 2131558477;
        public static int lib_social_activity_main = 2131558478;
        public static int lib_social_activity_six_button_main = 2131558479;
        public static int lib_social_activity_splash = 2131558480;
        public static int youtube_view = 2131558539;
    }

    public static final class string {
        private string() {}

        public static int DEVELOPER_KEY = 2131886084;
        public static int agreed_resource_download_dialog_message = 2131886177;
        public static int agreed_resource_download_dialog_negative_button = 2131886178;
        public static int agreed_resource_download_dialog_positive_button = 2131886179;
        public static int agreed_resource_download_dialog_title = 2131886180;
        public static int already_own_item_dialog_message = 2131886240;
        public static int already_own_item_dialog_title = 2131886241;
        public static int app_name = 2131886243;
        public static int default_local_notifycation_info = 2131886287;
        public static int downloading_caution_message = 2131886289;
        public static int error_html_url = 2131886290;
        public static int error_message = 2131886291;
        public static int failed_payment_dialog_button = 2131886295;
        public static int failed_payment_dialog_message = 2131886296;
        public static int failed_payment_dialog_title = 2131886297;
        public static int failed_resource_download_dialog_message = 2131886298;
        public static int failed_resource_download_dialog_negative_button = 2131886299;
        public static int failed_resource_download_dialog_positive_button = 2131886300;
        public static int failed_resource_download_dialog_title = 2131886301;
        public static int inquiry_url = 2131886323;
        public static int latest_download_data_dialog_message = 2131886327;
        public static int lib_social_00 = 2131886337;
        public static int lib_social_01 = 2131886338;
        public static int lib_social_02 = 2131886339;
        public static int lib_social_03 = 2131886340;
        public static int lib_social_04 = 2131886341;
        public static int lib_social_05 = 2131886342;
        public static int lib_social_collection = 2131886345;
        public static int lib_social_copied_to_clipboard = 2131886346;
        public static int lib_social_downloading_background_image = 2131886347;
        public static int lib_social_downloading_image = 2131886348;
        public static int lib_social_facebook_applicationid = 2131886349;
        public static int lib_social_inquiry = 2131886350;
        public static int lib_social_line_Unusable_message = 2131886351;
        public static int lib_social_line_not_installed_message = 2131886352;
        public static int lib_social_ls_round_dialog_messsage = 2131886353;
        public static int lib_social_ls_round_dialog_title = 2131886354;
        public static int lib_social_recommend = 2131886355;
        public static int lib_social_recovery = 2131886356;
        public static int lib_social_reload_button = 2131886357;
        public static int lib_social_sent_applog = 2131886358;
        public static int lib_social_splash_image = 2131886359;
        public static int lib_social_start = 2131886360;
        public static int resource_download_connect_error_message = 2131886397;
        public static int resource_download_failed_message_for_top = 2131886398;
        public static int run_time_permission_decline_dialog_message = 2131886400;
        public static int run_time_permission_decline_dialog_title = 2131886401;
        public static int test_inquiry_url = 2131886417;
    }

    public static final class style {
        private style() {}

        public static int ComplianceTheme = 2131951851;
        public static int InquiryTheme = 2131951852;
        public static int age_conf_spinner = 2131952198;
    }

}
