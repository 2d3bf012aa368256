package com.ralsadex.statisticsdk.agent;

/**
 * Installed by StatisticsConfig.setCatchException(true): records an uncaught throwable and saves
 * the open session, then hands the throwable to the handler that was set before.
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    CrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StatisticsAgent.getInstance().recordError(throwable);
        StatisticsAgent.getInstance().pauseIfResumed();
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
