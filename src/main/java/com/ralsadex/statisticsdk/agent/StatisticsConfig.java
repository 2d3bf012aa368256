/*
 * Fluent builder that gathers SDK options before start-up. Most setters fill a ConfigItem that
 * init sends to StatisticsAgent as the MSG_INIT payload. Debug mode, activity auto-trace and the
 * interval instead write static fields at once, so they take effect even without init and are
 * shared by every instance. init must come last, because it publishes the application context that
 * LogSendManager captures when first created.
 */
package com.ralsadex.statisticsdk.agent;

import android.content.Context;

import com.ralsadex.statisticsdk.bean.ConfigItem;
import com.ralsadex.statisticsdk.common.AppContextHolder;
import com.ralsadex.statisticsdk.net.Server;
import com.ralsadex.statisticsdk.util.Logger;
import com.ralsadex.statisticsdk.util.Unit;

public class StatisticsConfig {

  private ConfigItem mConfigItem;

  public StatisticsConfig() {
    mConfigItem = new ConfigItem();
  }

  public StatisticsConfig setDebugMode(boolean enable) {
    Logger.enabled = enable;
    return this;
  }

  public StatisticsConfig setAutoTraceActivity(boolean autoTrace) {
    StatisticsAgent.autoTrace = autoTrace;
    return this;
  }

  public StatisticsConfig setAppKey(String appKey) {
    mConfigItem.appKey = appKey;
    return this;
  }

  public StatisticsConfig setChannel(String channelName) {
    mConfigItem.channel = channelName;
    return this;
  }

  public StatisticsConfig setDomain(Server server) {
    mConfigItem.domain = server.getName();
    return this;
  }

  public StatisticsConfig setCatchException(boolean catchException) {
    mConfigItem.catchException = catchException;
    return this;
  }

  public StatisticsConfig setSessionTimeOut(long seconds) {
    mConfigItem.sessionTimeOut = seconds;
    return this;
  }

  public StatisticsConfig noDiagnosticReport(boolean noUse) {
    mConfigItem.noDiagnosticReport = noUse;
    return this;
  }

  public StatisticsConfig enableReport(boolean enable) {
    mConfigItem.enableReport = enable;
    return this;
  }

  public StatisticsConfig setWifiOnly(boolean wifiOnly) {
    mConfigItem.wifiOnly = wifiOnly;
    return this;
  }

  public StatisticsConfig experienceImprove(boolean experienceImprove) {
    mConfigItem.experienceImprove = experienceImprove;
    return this;
  }

  public StatisticsConfig setIntervalTime(long interval, Unit unit) {

    long intervalMillis = Unit.convert2Ms(interval,unit);
    // Example: a value converting to 60000 ms throws, while one converting to 120000 ms is stored.
    if(intervalMillis < 90000){
      throw  new RuntimeException("interval time must be over 90s");
    }
    // Any accepted value is nonzero, so SessionSendTask switches to interval reporting.
    LogSendManager.intervalMillis = intervalMillis;
    return this;
  }


  public void init(Context context) {
    // Storing the application context keeps the SDK from holding a reference to an Activity or
    // other short-lived context.
    AppContextHolder.context = context.getApplicationContext();
    StatisticsAgent.getInstance().sendMessage(StatisticsAgent.MSG_INIT, mConfigItem);
  }


}
