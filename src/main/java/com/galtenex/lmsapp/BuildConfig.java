package com.galtenex.lmsapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galtenex.carbayindonesia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "carbayIndonesia";
  public static final int VERSION_CODE = 69;
  public static final String VERSION_NAME = "4.0.12";
  public static final boolean ENABLE_CALLER_CARDS = true;
  public static final boolean ENABLE_MOENGAGE = true;
  public static final boolean ENABLE_OVERLAY_PERMISSION = true;
}
