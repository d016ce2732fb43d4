package jp.co.obraria.googlebilling_android;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int sample_alert_button1 = 0x7f120149;

        public static int sample_alert_button2 = 0x7f12014a;

        public static int sample_alert_button3 = 0x7f12014b;

        public static int sample_alert_message = 0x7f12014c;

        public static int sample_alert_title = 0x7f12014d;
    }
}
