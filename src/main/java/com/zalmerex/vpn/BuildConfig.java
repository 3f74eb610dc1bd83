package com.zalmerex.vpn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "local.skyline.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "skyline";
  public static final int VERSION_CODE = 6002001;
  public static final String VERSION_NAME = "6.2.1";
  public static final String BRAND_ID = "skyline";
}
