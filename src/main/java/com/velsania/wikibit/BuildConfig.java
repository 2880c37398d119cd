package com.velsania.wikibit;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velsania.wikibitglobal";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ziji";
  public static final int VERSION_CODE = 212;
  public static final String VERSION_NAME = "2.1.2";
}
