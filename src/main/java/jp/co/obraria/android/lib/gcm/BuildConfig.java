package jp.co.obraria.android.lib.gcm;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "jp.co.obraria.android.lib.gcm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.2";
  public static final String LIBRARY_PACKAGE_NAME = "jp.co.obraria.android.lib.gcm";
}
