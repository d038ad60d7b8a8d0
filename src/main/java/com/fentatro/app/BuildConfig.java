package com.fentatro.app;

/**
 * Build-time constants consumed by the running app.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.fentatro.app";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 99385;

  public static final String VERSION_NAME = "0.3.51";

  public static final String API_BASE_URL = "https://service.example/";

  public static final String TELEGRAM_BOT_ID = "YOUR_TELEGRAM_BOT_ID";
}
