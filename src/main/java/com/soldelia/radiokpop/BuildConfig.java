package com.soldelia.radiokpop;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.soldelia.radiokpop";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "radiokpop";
  public static final int VERSION_CODE = 148;
  public static final String VERSION_NAME = "4.58";
}
