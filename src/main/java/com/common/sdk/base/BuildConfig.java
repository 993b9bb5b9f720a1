package com.common.sdk.base;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.common.sdk.base";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ColorPhone_debug_mode";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.5.4";
  // Fields from product flavor: ColorPhone_debug_mode
  public static final String ADPRIORITY_HOSTNAME = "http://ad.sdkhost.example";
  public static final String ANALYTICS_HOSTNAME = "http://analysis.sdkhost.example";
  public static final int CLIENT_ID = 75;
  public static final String PARAMETER_HOSTNAME = "http://parameter.sdkhost.example";
  public static final String PKGNAME = "blocker.call.wallpaper.screen.caller.ringtones.callercolor";
  public static final String TEST_BASE_HOSTNAME = "http://info.sdkhost.example";
  public static final boolean TEST_MODE = true;
  // Custom Fields
  public static final String MD5_KEY = "<MD5_KEY>";
  public static final boolean SEND_FLURRY = false;
}
