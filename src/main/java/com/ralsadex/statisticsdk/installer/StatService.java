/*
 * Runs upload work on the IntentService worker thread and picks by intent action between a
 * one-time install report and sending each cached single-event file. Each upload builds JSON
 * through JsonConverter and posts it with a new HttpSender, passing 70000 for both numeric
 * arguments. Only a successful send marks installs as reported in AgentPrefs or deletes an event
 * file. Failed data stays for a later StatReceiver broadcast.
 */
package com.ralsadex.statisticsdk.installer;

import android.app.IntentService;
import android.content.Intent;

import com.ralsadex.statisticsdk.agent.AgentPrefs;
import com.ralsadex.statisticsdk.common.AppContextHolder;
import com.ralsadex.statisticsdk.net.HttpSender;
import com.ralsadex.statisticsdk.util.CacheRemover;
import com.ralsadex.statisticsdk.util.FlatFileStore;
import com.ralsadex.statisticsdk.util.JsonConverter;
import com.ralsadex.statisticsdk.util.Logger;

import java.io.File;
import java.util.List;

public class StatService extends IntentService {

  /**
   * 发送安装数据 Action
   */
  public static final String INSTALLS_ACTION = "action.send.installs";
  /**
   * 发送单次事件 Action
   */
  public static final String SINGLE_EVENTS_ACTION = "action.send.single_events";

  public StatService() {
    super("StatService");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Logger.logDebug("Destroy StatService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Sets the shared application context before either upload path runs.
    AppContextHolder.context = getApplicationContext();
    // A switch on a null String throws NullPointerException, and unknown actions reach default and
    // do nothing.
    switch (intent.getAction()) {
      case INSTALLS_ACTION:
        Logger.logDebug("prepare send installs");
        uploadInstalls();
        break;
      case SINGLE_EVENTS_ACTION:
        Logger.logDebug("prepare single events");
        uploadSingleEvents();
        break;
      default:
        break;
    }
  }

  // 发送安装数据
  private void uploadInstalls() {
    HttpSender uploader = new HttpSender();
    final String json = JsonConverter.buildInstallJson(this);
    final boolean isSuccess = uploader.sendLog(this, json, 70000, 70000);
    // On failure the flag stays unset, so StatReceiver starts this action again on a later
    // accepted broadcast.
    if (isSuccess) {
      AgentPrefs.setInstallsReported(this, true);
      Logger.logDebug("installs info upload success");
    }
  }

  // 发送单次事件
  public void uploadSingleEvents() {
    List<File> singleEvents = CacheRemover.getSingleEventFiles(this);
    if (singleEvents.isEmpty()) {
      return;
    }

    // Each file goes in its own request, so one failure does not stop the remaining files.
    for (File file : singleEvents) {
      String name = file.getName();
      String json = JsonConverter.buildSingleEventRecordJson(this,
          FlatFileStore.getInstance().readEventRecord(file));

      HttpSender uploader = new HttpSender();
      final boolean isSuccess = uploader.sendLog(this, json, 70000, 70000);
      if (isSuccess) {
        Logger.logDebug(name + " send successfully");
        // Only files whose send succeeded are deleted, so a failed file stays on disk.
        file.delete();
      }
    }
  }
}
