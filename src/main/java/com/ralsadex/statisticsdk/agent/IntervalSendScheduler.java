/*
 * A single Runnable reposts itself on its own background HandlerThread to drive periodic interval
 * sends. Each post reads intervalMillis when it is made, and the field starts at 0, so
 * setIntervalMillis should be called before start.
 */
package com.ralsadex.statisticsdk.agent;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

/**
 * Process-wide singleton that posts StatisticsAgent.MSG_INTERVAL_SEND every intervalMillis on its own background thread
 * and reschedules itself after each run.
 */
public class IntervalSendScheduler implements Runnable {

  private HandlerThread thread;
  private Handler handler;
  private long intervalMillis;
  private static IntervalSendScheduler instance = new IntervalSendScheduler();


  private IntervalSendScheduler() {
    initThread();
  }

  public static IntervalSendScheduler  getInstance(){
    return instance;
  }

  private void initThread() {
    thread = new HandlerThread("intervalSendHandler", Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  private void ensureThreadAlive() {
    if (thread == null || !thread.isAlive()) {
      initThread();
    }
  }

  /**
   * Recreates the thread if it died, then removes any pending post, so repeated start calls leave
   * only one chain of posts running.
   */
  public void start() {
    ensureThreadAlive();
    stop();
    handler.postDelayed(this,intervalMillis);
  }

  public void stop(){
    handler.removeCallbacks(this);
  }

  @Override
  public void run() {
    StatisticsAgent.getInstance().sendEmptyMessage(StatisticsAgent.MSG_INTERVAL_SEND);
    // Reposting after each send keeps the chain going until stop removes the pending callback.
    handler.postDelayed(this,intervalMillis);

  }

  public void setIntervalMillis(long intervalMillis) {
    this.intervalMillis = intervalMillis;
  }
}
