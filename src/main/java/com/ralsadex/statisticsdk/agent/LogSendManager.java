/*
 * Lazily created singleton that owns a background HandlerThread on which session, interval and
 * stored-event uploads run. scheduleSend posts a SessionSendTask, which picks sendSessionReport or
 * sendIntervalReport by the static intervalMillis. Both read the current data file and send it
 * through sendReport; on acceptance they delete it and clear update events, then upload history
 * files, deleting the accepted ones in onUploadDone. context is read from AppContextHolder when
 * the instance is built, so StatisticsConfig.init must run before getInstance is first called.
 */
package com.ralsadex.statisticsdk.agent;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import com.ralsadex.statisticsdk.appinfo.AppKeyManager;
import com.ralsadex.statisticsdk.common.AppContextHolder;
import com.ralsadex.statisticsdk.flat.AppData;
import com.ralsadex.statisticsdk.net.HttpSender;
import com.ralsadex.statisticsdk.net.UploadCallback;
import com.ralsadex.statisticsdk.util.CacheRemover;
import com.ralsadex.statisticsdk.util.FlatFileStore;
import com.ralsadex.statisticsdk.util.JsonConverter;
import com.ralsadex.statisticsdk.util.Logger;
import com.ralsadex.statisticsdk.util.NetUtils;
import com.ralsadex.statisticsdk.util.PreferenceUtils;

import java.io.File;
import java.util.List;

public class LogSendManager implements SendLogCallback, UploadCallback {

  /**
   * volatile lets the double-checked locking in getInstance publish a fully built instance to
   * other threads.
   */
  private static volatile LogSendManager instance;

  Context context = AppContextHolder.context;


  private HandlerThread thread;
  private Handler handler;
  private SendLogCallback checkCallback;

  /**
   * Zero selects session mode. StatisticsConfig.setIntervalTime only stores values of at least
   * 90000 ms.
   */
  public static long intervalMillis = 0;

  /**
   * Built once when the class is initialised, so each process keeps its own file suffix for the
   * life of the class.
   */
  public static final String EVENT_FILE_SUFFIX = PreferenceUtils.processName + "_" + "event.bin";
  static final String LOG_DIR = "log";


  public static LogSendManager getInstance() {

    if (instance == null) {
      synchronized (LogSendManager.class) {

        if (instance == null) {
          instance = new LogSendManager();
        }

      }
    }
    return instance;
  }


  private LogSendManager() {
    initThread();
  }


  private void initThread() {
    thread = new HandlerThread("sendLogHandler", Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  private void ensureThreadAlive() {
    if (thread == null || !thread.isAlive()) {
      initThread();
    }
  }




  public void scheduleSend() {

    ensureThreadAlive();
    handler.post(new SessionSendTask(this));

  }


  //send current session log
  private boolean sendReport(AppData appData) {

    // When a check fails nothing is sent, not even the first-install empty log.
    if (!canSend()) {
      return false;
    }

    // Runs before every report while the first-install flag is still set, so the empty log is
    // retried with each report until it is accepted.
    sendFirstInstallLog();
    String json = JsonConverter.buildSessionJson(context, appData);

    HttpSender httpSender = new HttpSender();

    return httpSender.sendLog(context, json, 70 * 1000, 70 * 1000);

  }

  //try to send history files
  public boolean sendLogFiles() {

    if (!canSend()) {
      return false;
    }

    List<File> list = CacheRemover.listHistoryFiles(context);

    HttpSender httpSender = new HttpSender();
    // Registering this manager means onUploadDone deletes each history file the server accepted.
    httpSender.setUploadCallback(this);
    return httpSender.sendLogFiles(context, list, 70 * 1000, 70 * 1000);
  }


  final void sendSessionReport() {

    AppData appData = FlatFileStore.getInstance().readCurrentDataFile();

    Logger.logDebug("session report");

    if (sendReport(appData)) {
      Logger.logDebug("send data successfully!");
      FlatFileStore.getInstance().deleteCurrentDataFile();
      FlatFileStore.getInstance().clearUpdateEvents();

    }

    sendLogFiles();
  }

  final void sendIntervalReport() {

    Logger.logInfo("interval strategy");
    long lastTime = AgentPrefs.getLastSendTime(context);
    // Example: intervalMillis 120000, now 1,000,000 and last send 1,150,000 (clock moved back).
    // The absolute difference is 150000, which is at least 120000, so the report goes out. With a
    // last send at 950,000 the difference is 50000, and nothing is sent.
    if (Math.abs(System.currentTimeMillis() - lastTime) >= intervalMillis) {
      Logger.logInfo("interval report");

      AppData appData = FlatFileStore.getInstance().readCurrentDataFile();
      if (sendReport(appData)) {

        FlatFileStore.getInstance().deleteCurrentDataFile();
        FlatFileStore.getInstance().clearUpdateEvents();
        // The last send time moves only on acceptance, so a failed report is retried on the next
        // trigger.
        AgentPrefs.setLastSendTime(context, System.currentTimeMillis());
        Logger.logDebug("setLastTime:" + System.currentTimeMillis());
        Logger.logDebug("send data successfully !");
      }

      if (sendLogFiles()) {

        // A successful history upload also restarts the interval, even when the current report
        // failed.
        AgentPrefs.setLastSendTime(context, System.currentTimeMillis());
        Logger.logDebug("setLastTime:" + System.currentTimeMillis());

      }
    }

  }

  private boolean isAppKeyValid() {

    if (TextUtils.isEmpty(AppKeyManager.getInstance().getAppKey(context))) {
      return false;
    } else {

      // a valid app key is 6 or 10 characters long
      int length = AppKeyManager.getInstance().getAppKey(context).length();
      if (length != 6 && length != 10) {
        return false;
      } else {
        return true;
      }
    }


  }


  /**
   * read global setting: def.diagnostic.on
   */
  private boolean isDiagnosticAllowed() {
    boolean result;
    // Stays 2 below API 17, where Settings.Global does not exist. getInt also returns 2 when the
    // setting is missing.
    int diagCode = 2;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      diagCode = Settings.Global.getInt(context.getContentResolver(), "def.diagnostic.on", 2);
      Logger.logDebug("diagnostic code:" + diagCode);
    }

    // 2 defers to the stored default and 1 allows; 0 and every other value deny.
    switch (diagCode) {
      case 2:
        result = AgentPrefs.isDefaultDiagnosticAllowed(context);
        break;
      case 0:
        result = false;
        break;
      case 1:
        result = true;
        break;
      default:
        result = false;
    }

    return result;
  }

  private boolean canSend() {

    // Checks run in order and the first failure returns false, so the callback runs only after
    // key, switch and network checks pass.
    if (!isAppKeyValid()) {

      Logger.logError("appKey is null or appKey is wrong,check your config");
      return false;
    }

    if (!AgentPrefs.isReportEnabled(context)) {
      Logger.logDebug("report is disabled");
      return false;
    }

    if (!NetUtils.isNetworkAvailable(context)) {
      Logger.logDebug("net disable");
      return false;
    }

    if (AgentPrefs.isWifiOnly(context) && !NetUtils.isWifiConnected(context)) {
      Logger.logDebug("wifi only");
      return false;
    }

    Logger.logDebug("net enable");


    // A set callback replaces the default diagnostic check rather than running alongside it.
    SendLogCallback callback = checkCallback != null ? checkCallback : this;

    return callback.checkShouldSend(context);

  }


  /**
   * The first-install flag is cleared only when the empty log is accepted. On the first failure
   * the time is recorded and the empty log is tried again, dated with it, with the next report.
   */
  private void sendFirstInstallLog() {

    // Defaults to true, so an install with no stored flag sends the empty log.
    boolean firstInstall = PreferenceUtils.getBooleanWithDefault(context, "firstInstall", true);
    if (firstInstall) {
      Logger.logDebug("First time to install,ready to send empty log");
      String emptyJson = JsonConverter.buildEmptyJson(context);
      boolean result = new HttpSender().sendLog(context, emptyJson, 70 * 1000, 70 * 1000);
      Logger.logDebug("empty log send result:" + result);
      if (result) {
        PreferenceUtils.putBoolean(context, "firstInstall", false);
      }else if (AgentPrefs.getEmptyLogFailTime(context) == 0) {
        AgentPrefs.setEmptyLogFailTime(context, System.currentTimeMillis());
      }

    }
  }

  @Override
  public void onUploadDone(List<File> files) {
    for (File file : files) {
      Logger.logDebug("history file:" + file.getName() + " send successfully" + "," + "delete file");
      file.delete();
    }

  }

  @Override
  public void onUploadFailed(List<File> files, String response, int statusCode) {
    // Failed files are not deleted and are offered again by the next sendLogFiles call.
    Logger.logDebug("bat sendLogs failed,response:code" + statusCode + "," + response);
  }

  public void sendStoredEvents() {

    handler.post(new HistoryFileSendTask(this));
  }


  /**
   * Default check, used when no additional callback is set.
   */
  @Override
  public boolean checkShouldSend(Context context) {


    //deny sending when the diagnostic check applies and the diagnostic setting forbids it
    if (AgentPrefs.isDiagnosticCheckEnabled(this.context) && !isDiagnosticAllowed()) {
      Logger.logDebug("diagnostic denied");
      return false;
    }
    // Reached when the diagnostic check is off or the setting allows it. The context argument is
    // not used; the manager's own context is read instead.
    return true;
  }


  /**
   * set an additional callback.
   */
  public void setCheckCallback(SendLogCallback checkCallback) {

    // Passing null restores the default checkShouldSend of this manager.
    this.checkCallback = checkCallback;

  }


}
