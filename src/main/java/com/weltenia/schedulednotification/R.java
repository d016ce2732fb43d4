package com.weltenia.schedulednotification;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int toggle_alarm = 0x7f0a01bf;

        public static int alarm_desc = 0x7f0a007d;
    }

    public static final class layout {
        private layout() {
        }

        public static int row = 0x7f0d0086;
    }

    public static final class string {
        private string() {
        }

        public static int lib_app_name = 0x7f1200f8;

        public static int lib_button_save = 0x7f1200f9;

        public static int lib_checkbox_message = 0x7f1200fa;

        public static int lib_menu_settings = 0x7f1200fd;

        public static int lib_notification = 0x7f1200fe;

        public static int lib_notification_description = 0x7f1200ff;

        public static int lib_notification_title = 0x7f120100;

        public static int lib_title_activity_main = 0x7f120119;

        public static int lib_toggle_button = 0x7f12011a;
    }
}
