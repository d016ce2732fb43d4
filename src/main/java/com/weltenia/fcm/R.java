package com.weltenia.fcm;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int LIB_FCM_IS_UNITY = 2131034112;

        private bool() {
        }
    }

    public static final class drawable {
        public static int bg_color = 2131230958;

        private drawable() {
        }
    }

    public static final class id {
        public static int lib_fcm_agreement_agree_button = 2131362056;
        public static int lib_fcm_agreement_decline_button = 2131362057;
        public static int lib_fcm_agreement_progress = 2131362058;
        public static int lib_fcm_agreement_webview_agreement = 2131362059;
        public static int lib_fcm_agreement_webview_frame = 2131362060;
        public static int webView1 = 2131362261;

        private id() {
        }
    }

    public static final class layout {
        public static int lib_fcm_agreement_dialog = 2131558472;
        public static int lib_fcm_custom_push_dialog = 2131558473;

        private layout() {
        }
    }

    public static final class string {
        public static int LIB_FCM_DIALOG_AGREE = 2131886085;
        public static int LIB_FCM_DIALOG_DECLINE = 2131886086;
        public static int LIB_FCM_DIALOG_TITLE = 2131886087;
        public static int LIB_FCM_DIALOG_WARNING_BODY = 2131886088;
        public static int LIB_FCM_DIALOG_WARNING_INSTALL = 2131886089;
        public static int LIB_FCM_DIALOG_WARNING_PENDING = 2131886090;
        public static int LIB_FCM_DIALOG_WARNING_REJECT = 2131886091;
        public static int LIB_FCM_DIALOG_WARNING_TITLE = 2131886092;
        public static int LIB_FCM_GOOGLE_ACCOUNT_MISSING_INFO = 2131886093;
        public static int LIB_FCM_PREF_CATEGORY1_TITLE = 2131886094;
        public static int LIB_FCM_PREF_CATEGORY2_TITLE = 2131886095;
        public static int LIB_FCM_PREF_CATEGORY3_TITLE = 2131886096;
        public static int LIB_FCM_PREF_KEY_CUSTOMIZEd = 2131886097;
        public static int LIB_FCM_PREF_KEY_DOES_INCLUDE_SANDBOX = 2131886098;
        public static int LIB_FCM_PREF_KEY_DOES_INCLUDE_SANDBOX_SUMMARY_FALSE = 2131886099;
        public static int LIB_FCM_PREF_KEY_DOES_INCLUDE_SANDBOX_SUMMARY_TURE = 2131886100;
        public static int LIB_FCM_PREF_KEY_DOES_INCLUDE_SANDBOX_TITLE = 2131886101;
        public static int LIB_FCM_PREF_KEY_IS_NORMAL = 2131886102;
        public static int LIB_FCM_PREF_KEY_IS_NORMAL_SUMMARY_FALSE = 2131886103;
        public static int LIB_FCM_PREF_KEY_IS_NORMAL_SUMMARY_TURE = 2131886104;
        public static int LIB_FCM_PREF_KEY_IS_NORMAL_TITLE = 2131886105;
        public static int LIB_FCM_PREF_KEY_IS_TESTING = 2131886106;
        public static int LIB_FCM_PREF_KEY_IS_TESTING_SUMMARY_FALSE = 2131886107;
        public static int LIB_FCM_PREF_KEY_IS_TESTING_SUMMARY_TURE = 2131886108;
        public static int LIB_FCM_PREF_KEY_IS_TESTING_TITLE = 2131886109;
        public static int LIB_FCM_PREF_KEY_WILLPLAYSOUND = 2131886110;
        public static int LIB_FCM_PREF_KEY_WILLPLAYSOUND_SUMMARY = 2131886111;
        public static int LIB_FCM_PREF_KEY_WILLPLAYSOUND_TITLE = 2131886112;
        public static int LIB_FCM_PREF_KEY_WILLSENDNOTIFICATION = 2131886113;
        public static int LIB_FCM_PREF_KEY_WILLSENDNOTIFICATION_TITLE = 2131886114;
        public static int LIB_FCM_PREF_KEY_WILLVIBRATE = 2131886115;
        public static int LIB_FCM_PREF_KEY_WILLVIBRATE_SUMMARY = 2131886116;
        public static int LIB_FCM_PREF_KEY_WILLVIBRATE_TITLE = 2131886117;

        private string() {
        }
    }

    public static final class style {
        public static int fcm_AppBaseTheme = 2131952226;
        public static int fcm_AppTheme = 2131952227;
        public static int fcm_Translucent = 2131952228;

        private style() {
        }
    }

    public static final class xml {
        public static int lib_fcm_prefs = 2132082691;

        private xml() {
        }
    }
}
