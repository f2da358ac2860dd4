package com.bradevel.android;

/**
 * Compile-time metadata for the current Android build.
 */
public final class BuildConfig {
    public static final String API_URL = "https://api.service.example";
    public static final String APPLICATION_ID = "com.bradevel.android";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "0.9.0";
}
