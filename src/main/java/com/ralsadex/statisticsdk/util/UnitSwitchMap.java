package com.ralsadex.statisticsdk.util;

class UnitSwitchMap {
	// Maps each Unit ordinal to its case index in switch statements over Unit
	static final int[] SWITCH_MAP_UNIT = new int[Unit.values().length];

	static {
		// Each entry is set in its own try, so a Unit constant missing at run time leaves only its
		// own slot at 0, matching no case.
		try {
			SWITCH_MAP_UNIT[Unit.SECOND.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			SWITCH_MAP_UNIT[Unit.MINUTE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			SWITCH_MAP_UNIT[Unit.HOUR.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			SWITCH_MAP_UNIT[Unit.DAY.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
	}
}
