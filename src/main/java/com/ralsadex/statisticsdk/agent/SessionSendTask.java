/*
 * Chooses the report on the manager's thread: interval zero sends the session report, otherwise
 * the time-gated interval report.
 */
package com.ralsadex.statisticsdk.agent;

class SessionSendTask implements Runnable {

  final LogSendManager manager;

  SessionSendTask(LogSendManager manager) {
    this.manager = manager;
  }

  public void run() {
    if (LogSendManager.intervalMillis == 0) {
      manager.sendSessionReport();
    } else {

      manager.sendIntervalReport();
    }
  }
}
