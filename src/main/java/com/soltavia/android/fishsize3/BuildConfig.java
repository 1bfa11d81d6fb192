package com.soltavia.android.fishsize3;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.soltavia.android.fishsize.pro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "1.3.2_pro";
  // Fields from product flavor: pro
  public static final boolean FREE = false;
}
