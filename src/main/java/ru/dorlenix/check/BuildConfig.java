package ru.dorlenix.check;

/** Build-specific, non-secret compile-time values. */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.dorlenix.check";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "0.12.4";
  public static final String AUTH_URL = "https://203.0.113.10:18443/v1/auth/login";

  /** AUTH_URL, unless the system property check.auth_url points a run at a server on this machine. */
  static String authUrl() { return System.getProperty("check.auth_url", AUTH_URL); }
}
