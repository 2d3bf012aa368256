/*
 * Holds a page's name, fixed at construction, and its start, end and elapsed times, each 0 until
 * set.
 */
package com.ralsadex.statisticsdk.bean;

/**
 * A page on the agent's page stack, from pageStart to pageEnd.
 */
public class PageItem {
    private String pageName;
    /**
     * Set on its own; nothing here derives it from startTime and endTime.
     */
    private long elapsedTime;
    private long startTime;
    private long endTime;

    public PageItem(String pageName) {
        this.pageName = pageName;
    }

    public String getPageName() {
        return pageName;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
