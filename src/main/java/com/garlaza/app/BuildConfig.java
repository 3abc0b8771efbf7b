package com.garlaza.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garlaza.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean PLAY_DISTRIBUTION = false;
  public static final String VERSION_NAME = "0.3.26";
  public static final String BOOTSTRAP_SERVER_URL_B64 = "";
  public static final int VERSION_CODE = 56;
}
