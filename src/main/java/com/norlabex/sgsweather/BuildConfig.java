package com.norlabex.sgsweather;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norlabex.sgsweather";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4370;
  public static final String VERSION_NAME = "4.37";
}
