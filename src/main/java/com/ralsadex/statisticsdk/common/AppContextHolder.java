package com.ralsadex.statisticsdk.common;

import android.content.Context;

/**
 * The application context, set by StatisticsConfig.init and StatService before the singletons
 * that copy it are first built.
 */
public class AppContextHolder {
    public static Context context;
}
