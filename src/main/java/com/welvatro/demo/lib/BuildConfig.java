package com.welvatro.demo.lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welvatro.demo.lib";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.14.0.0";
  public static final int VERSION_CODE = 501400000;
}
