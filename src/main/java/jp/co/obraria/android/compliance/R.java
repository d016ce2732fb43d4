package jp.co.obraria.android.compliance;

public final class R {
    private R() {}

    public static final class dimen {
        public static int dialog_action_area = 0x7f0700b2;
        public static int dialog_button_height = 0x7f0700b3;
        public static int dialog_button_min_width = 0x7f0700b4;
        public static int dialog_default_text_size = 0x7f0700b5;
        public static int dialog_large_text_size = 0x7f0700b6;
        public static int dialog_min_text_size = 0x7f0700b7;
        public static int dialog_padding_around_button = 0x7f0700b8;
        public static int dialog_padding_around_content_area = 0x7f0700b9;
        public static int dialog_padding_around_content_area2 = 0x7f0700ba;
        public static int dialog_padding_bet_title_body = 0x7f0700bb;
        public static int dialog_spinner_width_month = 0x7f0700bc;
        public static int dialog_spinner_width_year = 0x7f0700bd;
        private dimen() {}
    }

    public static final class string {
        public static int retry = 0x7f12013f;
        public static int agreement_title = 0x7f120069;
        public static int agreement_age_policy = 0x7f120065;
        public static int agreement_agree = 0x7f120066;
        public static int agreement_decline = 0x7f120067;
        public static int age_regist_title = 0x7f120060;
        public static int age_regist_age = 0x7f120058;
        public static int age_regist_registration = 0x7f12005c;
        public static int age_regist_text2 = 0x7f12005d;
        public static int age_regist_text4 = 0x7f12005f;
        public static int age_regist_text3 = 0x7f12005e;
        public static int age_regist_age_text = 0x7f120059;
        public static int age_regist_birth_year_month_text = 0x7f12005a;
        public static int age_regist_date_format = 0x7f12005b;
        public static int age_conf_month = 0x7f120054;
        public static int age_conf_year = 0x7f120057;
        public static int age_conf_title = 0x7f120056;
        public static int age_conf_a_d = 0x7f12004f;
        public static int age_conf_confirmation = 0x7f120051;
        public static int age_conf_error01 = 0x7f120052;
        public static int age_conf_error02 = 0x7f120053;
        public static int age_conf_cancel = 0x7f120050;
        public static int age_conf_text1 = 0x7f120055;
        public static int minor_conf_url = 0x7f120120;
        public static int minor_conf_title = 0x7f12011f;
        public static int minor_error_title = 0x7f120122;
        public static int minor_conf_agree = 0x7f12011d;
        public static int minor_conf_decline = 0x7f12011e;
        public static int app_name = 0x7f1200a3;
        public static int minor_error_close = 0x7f120121;
        public static int minor_error_url = 0x7f120123;
        private string() {}
    }

    public static final class style {
        public static int age_conf_spinner = 0x7f130246;
        public static int ComplianceTheme = 0x7f1300eb;
        public static int TermsOfServiceTheme = 0x7f130130;
        private style() {}
    }

    public static final class id {
        public static int progress_bar = 0x7f0a015f;
        public static int webview = 0x7f0a01d6;
        public static int age_conf_text1 = 0x7f0a0047;
        public static int age_conf_a_d = 0x7f0a0044;
        public static int action_area = 0x7f0a0028;
        public static int retrybutton = 0x7f0a0166;
        public static int age_conf_month = 0x7f0a0045;
        public static int main_content = 0x7f0a0132;
        public static int age_conf_year = 0x7f0a0049;
        public static int daialog_action_area = 0x7f0a00bc;
        public static int age_conf_text_error = 0x7f0a0048;
        public static int age_regist_birth_year_month = 0x7f0a004d;
        public static int age_regist_age_text = 0x7f0a004c;
        public static int age_conf_month_spinner = 0x7f0a0046;
        public static int age_conf_year_spinner = 0x7f0a004a;
        public static int age_regist_text2 = 0x7f0a004f;
        public static int age_regist_text3 = 0x7f0a0050;
        public static int age_regist_text4 = 0x7f0a0051;
        public static int age_regist_birth_year_month_text = 0x7f0a004e;
        public static int age_regist_text_error = 0x7f0a0052;
        public static int linearlayout_base = 0x7f0a012c;
        public static int textView_agepolicy = 0x7f0a01b5;
        public static int btn_decline = 0x7f0a00a6;
        public static int btn_agree = 0x7f0a00a5;
        public static int arg_regist_table_layout = 0x7f0a0096;
        public static int age_regist_age = 0x7f0a004b;
        public static int layout_base = 0x7f0a0106;
        public static int dialog_layout_base = 0x7f0a00c7;
        public static int dialog_main_content_linearlayout = 0x7f0a00c8;
        public static int dialog_title_textview = 0x7f0a00cc;
        public static int webview_base = 0x7f0a01d7;
        public static int dialog_positive_button = 0x7f0a00cb;
        public static int dialog_negative_button = 0x7f0a00c9;
        public static int dialog_neutral_button = 0x7f0a00ca;
        private id() {}
    }

    public static final class layout {
        public static int layout_agreement_footer = 0x7f0d0045;
        public static int layout_age_regist_dialog = 0x7f0d0042;
        public static int layout_dialog = 0x7f0d0046;
        public static int layout_minor_conf_dialog = 0x7f0d0047;
        public static int layout_age_conf_dialog = 0x7f0d0041;
        public static int layout_age_spinner_item = 0x7f0d0044;
        public static int layout_age_spinner_dropdown = 0x7f0d0043;
        private layout() {}
    }

    public static final class color {
        public static int agreement_dialog_base_background = 0x7f06001a;
        public static int minors_dialog_base_background = 0x7f06007f;
        private color() {}
    }

    public static final class integer {
        public static int min_year = 0x7f0b000e;
        public static int max_year = 0x7f0b000d;
        private integer() {}
    }
}
