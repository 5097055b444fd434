package com.weltenia.futmago;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.weltenia.futmago";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sito";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final boolean PLAY_STORE = false;
}
