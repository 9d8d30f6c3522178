package com.ellavel.emagazine;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talriria.guideprothermor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "guideprothermor";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.3";
}
