package com.alrerix.android;

public final class BuildConfig {

  public static final boolean DEBUG =
      false;

  public static final String APPLICATION_ID =
      "com.alrerix.android";

  public static final String BUILD_TYPE =
      "release";

  public static final String VERSION_NAME =
      "0.364.0";

  public static final int VERSION_CODE =
      229;

  public static final String SIBLING_PACKAGES =
      "com.alrerix.android,com.alrerix.android.debug,com.alrerix.android.bench";

  public static final String DISTRIBUTION =
      "directo";

  public static final String CONVEX_URL =
      "https://backend.example";

  public static final String WEB_URL =
      "https://app.example";

  public static final String API_URL =
      "https://api.app.example";

  public static final String APP_SCHEME =
      "alrerix";

  public static final boolean GOOGLE_DRIVE_ENABLED =
      false;
}
