package jp.co.obraria.android.lib.cylibrary;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f1200a3;
        private string() {}
    }
}
