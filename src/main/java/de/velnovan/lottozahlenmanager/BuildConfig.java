package de.velnovan.lottozahlenmanager;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.velnovan.lottozahlenmanager";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3260;
  public static final String VERSION_NAME = "3.26";
}
