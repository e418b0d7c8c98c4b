package com.amazon.whisperplay;

/**
 * Whisperplay service related constants.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.amazon.whisperplay";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 25004900;
    public static final String VERSION_NAME = "2.5.250049.00";
    // Fields from build type: release
    public static final boolean DEBUG = false;
}
