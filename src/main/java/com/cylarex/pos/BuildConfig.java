package com.cylarex.pos;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cylarex.pos";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "till";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "2.4";
  public static final boolean STORE = false;
}
