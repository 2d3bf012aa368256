/*
 * Throttles incoming broadcasts and, when NetUtils reports a network, starts StatService for
 * install data if AgentPrefs says it is not yet reported, and for single events if CacheRemover
 * lists any event files. The timestamp is static, so every receiver instance in the process shares
 * it.
 */
package com.ralsadex.statisticsdk.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralsadex.statisticsdk.agent.AgentPrefs;
import com.ralsadex.statisticsdk.util.CacheRemover;
import com.ralsadex.statisticsdk.util.Logger;
import com.ralsadex.statisticsdk.util.NetUtils;

import java.io.File;
import java.util.List;

public class StatReceiver extends BroadcastReceiver {

  /**
   * Holds the time in milliseconds of the last accepted broadcast; it starts at 0, so the first
   * broadcast passes.
   */
  public static long lastReceiveTime;

  @Override
  public void onReceive(final Context context, Intent intent) {
    // Math.abs also drops a broadcast after the clock moves backwards: last 100000 and now 40000
    // gives 60000, which is under 70000.
    if (Math.abs(System.currentTimeMillis() - lastReceiveTime) < 70000) {
      return;
    }
    // The time is recorded before the network check, so an accepted broadcast with no network
    // still blocks the next 70 seconds.
    lastReceiveTime = System.currentTimeMillis();
    Logger.logDebug(intent.getAction());

    if (NetUtils.isNetworkAvailable(context)) {
      Logger.logDebug("net is available");
      reportInstalls(context);
      reportSingleEvents(context);
    } else {
      Logger.logDebug("net is not available");
    }
  }

  /**
   * 检查安装数据是否已上传，没有则启动 Service 发送安装数据
   */
  private void reportInstalls(final Context context) {
    if (!AgentPrefs.isInstallsReported(context)) {
      startUploadAction(context, StatService.INSTALLS_ACTION);
    } else {
      Logger.logDebug("installs already report");
    }
  }

  /**
   * 检查是否有单次事件需要上传，有则启动 Service  发送单次事件
   */
  private void reportSingleEvents(final Context context) {
    List<File> single = CacheRemover.getSingleEventFiles(context);
    if (single.isEmpty()) {
      Logger.logDebug("there is no singleEvent files");
    } else {
      startUploadAction(context, StatService.SINGLE_EVENTS_ACTION);
    }
  }

  private void startUploadAction(Context context, String action) {
    Intent serviceIntent = new Intent(context, StatService.class);
    serviceIntent.setAction(action);
    context.startService(serviceIntent);
  }
}
