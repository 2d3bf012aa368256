/*
 * Wraps each SDK setting and piece of state in a typed getter and setter over one PreferenceUtils
 * key, with a default used when the key is absent. Settings such as app key, channel, domain,
 * session interval and the report, wifi and diagnostic switches sit beside send state. That state
 * is the last send time, whether installs were reported, and the time the empty log first failed.
 */
package com.ralsadex.statisticsdk.agent;

import android.content.Context;

import com.ralsadex.statisticsdk.util.PreferenceUtils;

/**
 * The SDK's stored settings and state, kept in PreferenceUtils' per-process file.
 */
public class AgentPrefs {

  public static String getAppKey(Context context) {
    return PreferenceUtils.getString(context, "appKey");
  }

  public static void setAppKey(Context context, String appKey) {
    PreferenceUtils.putString(context, "appKey", appKey);
  }

  public static String getChannel(Context context) {
    return PreferenceUtils.getString(context, "channel");
  }

  public static void setChannel(Context context, String channel) {
    PreferenceUtils.putString(context, "channel", channel);
  }

  /**
   * The domain chosen with StatisticsConfig.setDomain; "" when none was chosen.
   */
  public static String getCachedServerDomain(Context context) {
    return PreferenceUtils.getString(context, "serverDomain");
  }

  public static void setCachedServerDomain(Context context, String domain) {
    PreferenceUtils.putString(context, "serverDomain", domain);
  }

  /**
   * In ms; 30 s when not set.
   */
  public static long getSessionInterval(Context context) {
    // Default 30 * 1000 = 30000 ms. The value is stored as given, so a caller holding seconds must
    // multiply by 1000 first.
    return PreferenceUtils.getLong(context, "sessionInterval", 30 * 1000);
  }

  public static void setSessionInterval(Context context, long millis) {
    PreferenceUtils.putLong(context, "sessionInterval", millis);
  }

  public static boolean isReportEnabled(Context context) {
    // Reporting and the diagnostic check stay on until set otherwise, while wifi-only starts off.
    return PreferenceUtils.getBooleanWithDefault(context, "reportEnabled", true);
  }

  public static void setReportEnabled(Context context, boolean enabled) {
    PreferenceUtils.putBoolean(context, "reportEnabled", enabled);
  }

  public static boolean isWifiOnly(Context context) {
    return PreferenceUtils.getBooleanWithDefault(context, "wifiOnly", false);
  }

  public static void setWifiOnly(Context context, boolean wifiOnly) {
    PreferenceUtils.putBoolean(context, "wifiOnly", wifiOnly);
  }

  public static boolean isDiagnosticCheckEnabled(Context context) {
    return PreferenceUtils.getBooleanWithDefault(context, "diagnosticCheck", true);
  }

  public static void setDiagnosticCheckEnabled(Context context, boolean enabled) {
    PreferenceUtils.putBoolean(context, "diagnosticCheck", enabled);
  }

  /**
   * Whether sending is allowed when Settings.Global def.diagnostic.on is unset.
   */
  public static boolean isDefaultDiagnosticAllowed(Context context) {
    return PreferenceUtils.getBooleanWithDefault(context, "defaultDiagnostic", true);
  }

  public static void setDefaultDiagnosticAllowed(Context context, boolean allowed) {
    PreferenceUtils.putBoolean(context, "defaultDiagnostic", allowed);
  }

  public static boolean isInstallsReported(Context context) {
    // False until set, so a fresh install reads as not yet reported.
    return PreferenceUtils.getBooleanWithDefault(context, "installsReported", false);
  }

  public static void setInstallsReported(Context context, boolean reported) {
    PreferenceUtils.putBoolean(context, "installsReported", reported);
  }

  public static long getLastSendTime(Context context) {
    // 0 means no send time is stored yet.
    return PreferenceUtils.getLong(context, "lastSendTime", 0);
  }

  public static void setLastSendTime(Context context, long time) {
    PreferenceUtils.putLong(context, "lastSendTime", time);
  }

  public static long getEmptyLogFailTime(Context context) {
    // 0 means no failed try is stored, and getDateString reads it that way.
    return PreferenceUtils.getLong(context, "emptyLogFailTime", 0);
  }

  public static void setEmptyLogFailTime(Context context, long time) {
    PreferenceUtils.putLong(context, "emptyLogFailTime", time);
  }

  /**
   * The empty log's date: the time (ms) of its first failed try, or now when none failed.
   */
  public static String getDateString(Context context) {
    // Example: a stored fail time of 5000 gives "5000" on every call until it is reset to 0. With
    // 0, each call returns the current time, so two calls can differ.
    long failTime = getEmptyLogFailTime(context);
    return String.valueOf(failTime != 0 ? failTime : System.currentTimeMillis());
  }
}
