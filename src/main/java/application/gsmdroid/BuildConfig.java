package application.gsmdroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "application.gsmdroid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final String APPLICATION_TYPE = FLAVOR;
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "4.1";
}
