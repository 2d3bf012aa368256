package com.ralsadex.statisticsdk.bean;

/**
 * Settings collected by StatisticsConfig. A field left empty, 0 or null keeps the stored value.
 */
public class ConfigItem {
    public String appKey;
    public String channel;
    public String domain;
    /**
     * In seconds.
     */
    public long sessionTimeOut;
    public Boolean catchException;
    public Boolean noDiagnosticReport;
    public Boolean enableReport;
    public Boolean wifiOnly;
    public Boolean experienceImprove;
}
