package com.valmeza.tetris.android;

public final class BuildConfig {
    public static final String VERSION_NAME = "1.16";
    public static final int VERSION_CODE = 23;
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";

    public static final String APPLICATION_ID = "com.valmeza.tetris.android.AndroidLauncher";
    public static final String APP_VERSION = "1.16";
}
