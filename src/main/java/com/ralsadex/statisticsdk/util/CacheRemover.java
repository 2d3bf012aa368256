/*
 * Lists and deletes files in the SDK's log directory under the app's files dir. Single-event files
 * are picked by their name suffix, and history files by an eight-digit date prefix that is earlier
 * than today. removeEvent deletes one single-event file by rebuilding its name.
 */
package com.ralsadex.statisticsdk.util;

import android.content.Context;

import com.ralsadex.statisticsdk.agent.LogSendManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds and removes the cached files under files/log.
 */
public class CacheRemover {

    /**
     * listFiles returns null when the directory is missing or unreadable; the empty array lets
     * callers loop zero times instead of failing.
     */
    private static File[] listLogFiles(Context context) {
        File[] files = new File(context.getFilesDir(), FlatFileStore.LOG_DIR).listFiles();
        return files != null ? files : new File[0];
    }

    /**
     * This process's single-event files, as FlatFileStore.saveEventFile names them.
     */
    public static List<File> getSingleEventFiles(Context context) {
        List<File> result = new ArrayList<>();
        for (File file : listLogFiles(context)) {
            if (file.getName().endsWith(LogSendManager.EVENT_FILE_SUFFIX)) {
                result.add(file);
            }
        }
        return result;
    }

    public static void removeEvent(Context context, String eventName) {
        // The name is rebuilt the same way getSingleEventFiles matches it. The delete result is
        // ignored, so a missing file is not an error.
        new File(new File(context.getFilesDir(), FlatFileStore.LOG_DIR), eventName + "_" + LogSendManager.EVENT_FILE_SUFFIX).delete();
    }

    /**
     * This process's per-day data files of the days before today.
     */
    public static List<File> listHistoryFiles(Context context) {
        // matches() must cover the whole name, so only "yyyyMMdd_" plus the quoted suffix
        // qualifies.
        Pattern dataFile = Pattern.compile("(\\d{8})_" + Pattern.quote(FlatFileStore.dataFileSuffix));
        String today = TimeUtils.getCurrentDate();
        List<File> result = new ArrayList<>();
        for (File file : listLogFiles(context)) {
            Matcher matcher = dataFile.matcher(file.getName());
            // yyyyMMdd strings of equal length compare in calendar order, so today's file and any
            // later one are left out.
            if (matcher.matches() && matcher.group(1).compareTo(today) < 0) {
                result.add(file);
            }
        }
        return result;
    }
}
