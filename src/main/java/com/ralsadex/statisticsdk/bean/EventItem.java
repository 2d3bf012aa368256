/*
 * Carries an event's start time and name, fixed at construction, plus an optional value, type and
 * params map set afterwards.
 */
package com.ralsadex.statisticsdk.bean;

import java.util.Map;

/**
 * A custom, counter or single event, as an app sends it to StatisticsAgent.
 */
public class EventItem {
    private long startTime;
    private String eventName;
    /**
     * 0 unless set; EventRecord stores the value as a long.
     */
    private int eventValue;
    /**
     * 0 unless set; EventRecord and UpdateEvent write it as a short.
     */
    private short eventType;
    private Map<String, String> eventParamMap;

    public EventItem(long startTime, String eventName) {
        this.startTime = startTime;
        this.eventName = eventName;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getEventName() {
        return eventName;
    }

    public int getEventValue() {
        return eventValue;
    }

    public void setEventValue(int eventValue) {
        this.eventValue = eventValue;
    }

    public short getEventType() {
        return eventType;
    }

    public void setEventType(short eventType) {
        this.eventType = eventType;
    }

    /**
     * Null when the event has no params.
     */
    public Map<String, String> getEventParamMap() {
        return eventParamMap;
    }

    /**
     * Keeps the map reference passed in, so later changes the caller makes to that map show here.
     */
    public void setEventParamMap(Map<String, String> eventParamMap) {
        this.eventParamMap = eventParamMap;
    }
}
