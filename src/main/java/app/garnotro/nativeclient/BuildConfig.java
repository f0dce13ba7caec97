package app.garnotro.nativeclient;

public final class BuildConfig {
  public static final boolean CONFIGURED = true;
  public static final String VERSION_NAME = "0.6.40";
  public static final int VERSION_CODE = 47;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wechat";
  public static final String CLIENT_VARIANT = "wechat";
  public static final String APPLICATION_ID = "app.amx.replica3";
  public static final String UPDATE_URL = "https://app.garnotro.example/android/wechat/update.json";
  public static final String WEB_ORIGIN = "https://app.garnotro.example";
  public static final boolean DEBUG = false;
}
