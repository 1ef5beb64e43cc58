package com.lorlelio.vcom.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorlelio.vcom";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lorlelio";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "5.0.2-1";
}
