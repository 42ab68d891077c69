package com.personal.iptv;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.example.hooksha";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String VERSION_NAME = "8.0.3";

  public static final int VERSION_CODE = 71;

  public static final boolean TV_INSTALL = true;

  public static final boolean TIZEN_TEST = false;

  public static final boolean WEBOS_TEST = false;
}
