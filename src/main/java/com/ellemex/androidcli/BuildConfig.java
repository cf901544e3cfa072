package com.ellemex.androidcli;

public final class BuildConfig {

    public static final String APPLICATION_ID = "com.ellemex.androidcli";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String GIT_SHA = "c6b6dbfe";
    public static final String BUILD_DATE = "2026-04-12 09:10 UTC";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
