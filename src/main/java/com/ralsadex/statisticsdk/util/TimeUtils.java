package com.ralsadex.statisticsdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The date format that names the per-day data files, for example "20261217".
 */
public class TimeUtils {

    public static String formatDate(long timeStamp) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(timeStamp));
    }

    public static String getCurrentDate() {
        return formatDate(System.currentTimeMillis());
    }
}
