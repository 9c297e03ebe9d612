package com.velnolix.sdk.vietnam;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.velnolix.sdk.vietnam";
  public static final String BUILD_TYPE = "debug";
}
