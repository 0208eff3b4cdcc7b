package de.jalterix.nowcast;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.jalterix.nowcast";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 120;
  public static final String VERSION_NAME = "3.1.6.6";
  public static final String TWWR_API_BASE_URL = "https://staging-api.nowcast-service.example/api/v2";
  public static final String TWWR_CONTRACT_VERSION = "2.1";
  public static final String TWWR_PUSH_ENVIRONMENT = "PRODUCTION";
  public static final String TWWR_PUSH_MODE = "SIGNED_WAKE_PRODUCTION";
  public static final String TWWR_SCHEMA_VERSION = "2.6.0";
}
