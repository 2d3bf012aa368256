package com.ralsadex.statisticsdk.util;

import com.ralsadex.statisticsdk.agent.LogSendManager;

/**
 * Hands the cached single events to LogSendManager for upload.
 */
public class CacheFlusher {
    private static final CacheFlusher instance = new CacheFlusher();

    public static CacheFlusher getInstance() {
        return instance;
    }

    public void flush() {
        LogSendManager.getInstance().sendStoredEvents();
    }
}
