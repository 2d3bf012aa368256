/*
 * Supplies the stored app key and writes the app, SDK and device fields that go into an upload's
 * "us" object.
 */
package com.ralsadex.statisticsdk.appinfo;

import android.content.Context;
import android.os.Build;

import com.ralsadex.statisticsdk.SdkConfig;
import com.ralsadex.statisticsdk.agent.AgentPrefs;
import com.ralsadex.statisticsdk.util.DeviceIdUtils;
import com.ralsadex.statisticsdk.util.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app key that init stored, and the app and device info ("us") of every upload.
 */
public class AppKeyManager {
    /**
     * Built eagerly when the class loads; it holds no state and reads everything from prefs and
     * the context on each call.
     */
    private static final AppKeyManager instance = new AppKeyManager();

    public static AppKeyManager getInstance() {
        return instance;
    }

    public String getAppKey(Context context) {
        return AgentPrefs.getAppKey(context);
    }

    /**
     * Overwrites keys ak, ch, di, vn, vc, md, os, sv and pn in the given object. Values come from
     * prefs, device helpers, the OS release and the package name, and a JSONException from put
     * propagates to the caller.
     */
    public void fillAppInfo(Context context, JSONObject us) throws JSONException {
        us.put("ak", getAppKey(context));
        us.put("ch", AgentPrefs.getChannel(context));
        us.put("di", DeviceIdUtils.getDeviceId(context));
        us.put("vn", DeviceInfo.getAppVersionName(context));
        us.put("vc", DeviceInfo.getAppVersionCode(context));
        us.put("md", DeviceInfo.getDeviceModel(context));
        us.put("os", Build.VERSION.RELEASE);
        us.put("sv", SdkConfig.VERSION_NAME);
        us.put("pn", context.getPackageName());
    }
}
