/*
 * Keeps key-value settings in a SharedPreferences file named after the current process, so each
 * process of the app reads and writes its own file. The process name is read once from /proc when
 * the class loads and is then shared by every accessor. Each accessor looks the file up again
 * through the given Context, so callers need no setup step. Writers commit synchronously and,
 * except remove and clear, return whether the commit succeeded.
 */
package com.ralsadex.statisticsdk.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class PreferenceUtils {
    /**
     * Set once during class initialization by readProcessName, so it never changes for the life of
     * the class; if reading fails it keeps whatever readProcessName returned.
     */
    public static final String processName = readProcessName();

    /**
     * commit writes synchronously and returns false if the write fails; the same pattern is used
     * by putInt, putLong and putBoolean.
     */
    public static boolean putString(Context context, String key, String value) {

        SharedPreferences preferences = context.getSharedPreferences(processName,
                Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * A missing key yields an empty string rather than null.
     */
    public static String getString(Context context, String key) {

        SharedPreferences preferences = context.getSharedPreferences(processName,
                Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    public static long getLong(Context context, String key, long defValue) {

        SharedPreferences preferences = context.getSharedPreferences(processName,
                Context.MODE_PRIVATE);
        return preferences.getLong(key, defValue);
    }

    public static boolean putInt(Context context, String key, int value) {

        SharedPreferences preferences = context.getSharedPreferences(processName,
                Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    public static boolean putLong(Context context, String key, long value) {

        SharedPreferences preferences = context.getSharedPreferences(processName,
                Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public static boolean putBoolean(Context context, String key, boolean value) {

        SharedPreferences preferences = context.getSharedPreferences(processName,
                Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    /**
     * Returns false both for a stored false and for a missing key; use contains or
     * getBooleanWithDefault to tell them apart.
     */
    public static boolean getBoolean(Context context, String key) {

        SharedPreferences preferences = context.getSharedPreferences(processName,
                Context.MODE_PRIVATE);
        return preferences.getBoolean(key, false);
    }

    public static boolean getBooleanWithDefault(Context context, String key, boolean defValue) {

        SharedPreferences preferences = context.getSharedPreferences(processName,
                Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defValue);
    }

    public static boolean contains(Context context, String key) {

        SharedPreferences preferences = context.getSharedPreferences(processName,
                Context.MODE_PRIVATE);
        return preferences.contains(key);
    }

    /**
     * A missing key yields 0, which cannot be told apart from a stored 0.
     */
    public static int getInt(Context context, String key) {

        SharedPreferences preferences = context.getSharedPreferences(processName,
                Context.MODE_PRIVATE);
        return preferences.getInt(key, 0);
    }

    public static int getIntWithDefault(Context context, String key, int defValue) {

        SharedPreferences preferences = context.getSharedPreferences(processName,
                Context.MODE_PRIVATE);
        return preferences.getInt(key, defValue);
    }

    /**
     * The commit result is dropped, so callers cannot learn whether the removal was written.
     */
    public static void remove(Context context, String key) {

        SharedPreferences preferences = context.getSharedPreferences(processName,
                Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Wipes only the current process's file, since the file name is the process name.
     */
    public static void clear(Context context) {

        SharedPreferences preferences = context.getSharedPreferences(processName,
                Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    private static String getProcessName(Context cxt) {
        if (cxt == null) {
            return readProcessName();
        }
        int pid = android.os.Process.myPid();
        String processName = "null";
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return processName;
        }
        List<RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        for (RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                processName = procInfo.processName;
                break;
            }
        }

        return processName;
    }

    /**
     * Reads the name from the kernel's command line for this pid rather than asking the
     * ActivityManager, so it needs no Context and can run in a static initializer.
     */
    private static String readProcessName() {
        int pid = android.os.Process.myPid();
        BufferedReader reader = null;
        InputStreamReader inputReader = null;
        String processName = "";
        try {
            // cmdline holds the process arguments separated by NUL bytes; on Android the first
            // argument is the process name.
            File commandLine = new File("/proc/" + pid + "/cmdline");
            FileInputStream fis = new FileInputStream(commandLine);
            inputReader = new InputStreamReader(fis);
            reader = new BufferedReader(inputReader);
            // The file has no newline, so readLine returns everything up to end of file, or null
            // if the file is empty.
            processName = reader.readLine();
            // TextUtils.isEmpty is true for null as well as for an empty string, so a null read is
            // logged here and returned as null.
            if (TextUtils.isEmpty(processName)) {
                Logger.logError("can't get the processName");
            } else {
                // String.trim drops every character at or below U+0020, which includes the
                // trailing NUL bytes, so "app:remote" followed by NUL padding becomes
                // "app:remote".
                processName = processName.trim();
                Logger.logInfo("processName:"+processName);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // reader stays null when opening the file threw, so nothing is closed in that case.
            if (reader != null) {
                try {
                    reader.close();
                    inputReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return processName;
    }
}
