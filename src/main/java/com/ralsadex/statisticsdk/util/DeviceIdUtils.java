/*
 * Picks one device identifier in this order of preference: IMEI, then Android ID, then MAC
 * address, then DeviceInfo's fallback id. Each of the first three is read from the private
 * "id_file" preferences. It is fetched from DeviceInfo only when nothing non-empty is stored
 * there, and is then saved back through saveIdToPrefs so that later calls reuse it.
 */
package com.ralsadex.statisticsdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

/**
 * 按 IMEI、Android ID、MAC 地址的顺序获取设备id，
 * 都为空时使用备用id。
 * 获取到的值保存到本地。
  */
public class DeviceIdUtils
{
    private static final String TAG = "GetDeviceID";
    public static final String ANDROID_ID_KEY = "android_id";
    public static final String MAC_ID_KEY = "mac_id";
    private static final String PREFS_NAME = "id_file";
    public static final String IMEI_ID_KEY = "imei_id";

    private static Context appContext;
    private static String cachedImei;
    private static String cachedAndroidId;
    private static String cachedMacId;
    private static String cachedFallbackId;

    public static String getDeviceId(Context context)
    {
        // All four getters run before the choice is made, so each id is fetched and stored even
        // when the IMEI wins. Fetching the MAC before the Android ID does not change the
        // precedence checked below.
        cachedImei = getImei(context);
        cachedMacId = getMacId(context);
        cachedAndroidId = getAndroidId(context);
        cachedFallbackId = DeviceInfo.getFallbackId(context);

        // Example: IMEI "" and Android ID "abc" returns "abc". The fallback is returned without a
        // check, so it may itself be empty.
        if ( !TextUtils.isEmpty(cachedImei)) {
            Log.d(TAG,cachedImei);
            return cachedImei;
        }
        else if ( !TextUtils.isEmpty(cachedAndroidId)) {
            Log.d(TAG,cachedAndroidId);
            return cachedAndroidId;
        }
        else if ( !TextUtils.isEmpty(cachedMacId))
        {
            Log.d(TAG,cachedMacId);
            return cachedMacId;
        }
        else
        {
            Log.d(TAG,cachedFallbackId);
            return cachedFallbackId;
        }
    }

    public static String getImei(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        // The default "" means nothing is stored yet. An empty DeviceInfo result is saved as ""
        // and a null one is not saved, so both are fetched again on the next call.
        String deviceId = sharedPreferences.getString(IMEI_ID_KEY, "");

        if ( !deviceId.equals(""))
        {
            Log.i(TAG, "从本地获取" + deviceId);
            return deviceId;
        }
        deviceId = DeviceInfo.getImei(context);
        saveIdToPrefs(IMEI_ID_KEY, deviceId, context);
        Log.i(TAG, "IMEA保存成功" + deviceId);
        return deviceId;
    }

    public static String getAndroidId(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        String deviceId = sharedPreferences.getString(ANDROID_ID_KEY, "");
        if ( !deviceId.equals(""))
        {
            Log.d(TAG, "从本地获取" + deviceId);
            return deviceId;
        }

        deviceId = DeviceInfo.getAndroidId(context);

        saveIdToPrefs(ANDROID_ID_KEY, deviceId, context);
        Log.d(TAG, "Android_id保存成功" + deviceId);
        return deviceId;
    }


    public static String getMacId(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        String deviceId = sharedPreferences.getString(MAC_ID_KEY, "");
        if ( !deviceId.equals(""))
        {
            Log.d(TAG, "从本地获取" + deviceId);
            return deviceId;
        }

        deviceId = DeviceInfo.getMacAddress();

        saveIdToPrefs(MAC_ID_KEY, deviceId, context);
        Log.d(TAG, "MAC保存成功" + deviceId);
        return deviceId;
    }

    public static void saveIdToPrefs(String idKey, String deviceId, Context context)
    {
        // The static field keeps only the application context, not the context the caller passed
        // in.
        appContext = context.getApplicationContext();
        try
        {
            if (deviceId != null)
            {
                SharedPreferences preferences = appContext.getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE);
                // commit() writes synchronously. A null id is skipped above, and any exception is
                // caught and dropped, so the caller never learns that a save failed.
                preferences.edit().putString(idKey, deviceId).commit();
            }
        } catch (Exception e)
        {
        }
    }
}
