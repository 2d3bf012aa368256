/*
 * Converts a count of seconds, minutes, hours or days into milliseconds.
 */
package com.ralsadex.statisticsdk.util;

/**
 * Time units for StatisticsConfig.setIntervalTime.
 */
public enum Unit {
    SECOND, MINUTE, HOUR, DAY;

    public static long convert2Ms(long value, Unit unit) {
        // The unit's ordinal is looked up in UnitSwitchMap.SWITCH_MAP_UNIT; a result other than 1
        // to 4 gives 0.
        switch (UnitSwitchMap.SWITCH_MAP_UNIT[unit.ordinal()]) {
            case 1:
                return value * 1000;
            case 2:
                return value * 60 * 1000;
            case 3:
                return value * 60 * 60 * 1000;
            case 4:
                return value * 24 * 60 * 60 * 1000;
            default:
                return 0;
        }
    }
}
