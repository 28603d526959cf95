package kr.go.velmerel.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "kr.go.velmerel.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.3.01";
  public static final int VERSION_CODE = 23013;
  // Fields from build type: release
}
