/*
 * Holds fixed build settings as compile-time constants; the debug flag is off and the build type
 * is release.
 */
package com.ralsadex.statisticsdk;

public final class SdkConfig {
    public static final String CHANNEL = "";
    public static final boolean DEBUG = false ;
    public static final int MAX_BATCH_SIZE = 16;
	public static final String PACKAGE_NAME = "com.ralsadex.statisticsdk";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "v2.0.3";

}
