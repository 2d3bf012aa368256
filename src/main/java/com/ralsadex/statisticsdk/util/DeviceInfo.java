/*
 * Gathers device identifiers and app version details from Android services. Each returns null, or
 * "" and 0 for the versions, when a source is missing, refused or throws. The IMEI needs
 * READ_PHONE_STATE and the MAC comes from the wlan0 interface. The fallback id is made once and
 * stored in preferences, so later calls return the same value.
 */
package com.ralsadex.statisticsdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.util.UUID;

/**
 * Reads the device's ids and the app's version. Each id is null when the device does not give it.
 */
public class DeviceInfo {

    public static String getImei(Context context) {
        // The permission check comes first, so without READ_PHONE_STATE the TelephonyManager is
        // never asked.
        if (!PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return null;
        }
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager != null ? manager.getDeviceId() : null;
        } catch (Exception e) {
            Logger.logWarn("can't read the IMEI", e);
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * wlan0's hardware address as "aa:bb:cc:dd:ee:ff".
     */
    public static String getMacAddress() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] address = wlan != null ? wlan.getHardwareAddress() : null;
            // A missing wlan0 interface and an empty address both give null.
            if (address == null || address.length == 0) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : address) {
                // The colon goes before every byte but the first, and %02x writes two lowercase
                // hex digits. So byte -1 becomes "ff", and six bytes give 17 characters.
                builder.append(builder.length() > 0 ? ":" : "").append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A random id, made on the first call and kept.
     */
    public static String getFallbackId(Context context) {
        String id = PreferenceUtils.getString(context, "fallbackId");
        // An empty stored value counts as none, so a new UUID is made and saved only once.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            PreferenceUtils.putString(context, "fallbackId", id);
        }
        return id;
    }

    /**
     * Any failure gives null, which the two version getters turn into "" and 0.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    public static String getDeviceModel(Context context) {
        return Build.MODEL;
    }
}
