package com.ralsadex.statisticsdk.net;

/**
 * The upload hosts that AllowedHostnameVerifier lets through, for StatisticsConfig.setDomain.
 */
public enum Server {
    TEST_CN("gstest.cn.upload.example"),
    RU("dg.ru.upload.example"),
    EU("dg.eu.upload.example"),
    US("dg.us.upload.example"),
    CN("dg.cn.upload.example");

    private final String name;

    Server(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
