package com.lannenex.verify;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.lannenex.verify";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final String DEFAULT_BACKEND_URL = "http://203.0.113.10";
    public static final boolean USE_MOCK_NFC = true;
    public static final boolean ALLOW_MOCK_NFC = true;
}
