package com.ralsadex.statisticsdk.autotrace;

/**
 * Activities implementing this interface are excluded from auto tracking.
 */
public interface TraceExempt {
}
