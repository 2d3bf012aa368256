package com.ralsadex.statisticsdk.agent;

import android.content.Intent;

import com.ralsadex.statisticsdk.flat.EventRecord;
import com.ralsadex.statisticsdk.installer.StatService;
import com.ralsadex.statisticsdk.net.HttpSender;
import com.ralsadex.statisticsdk.util.FlatFileStore;
import com.ralsadex.statisticsdk.util.JsonConverter;
import com.ralsadex.statisticsdk.util.Logger;

import java.io.File;

/**
 * Uploads each stored single-event file of this process, one request per file, then stops
 * StatService.
 */
class HistoryFileSendTask implements Runnable {

  final LogSendManager manager;

  HistoryFileSendTask(LogSendManager localSendManager) {
    manager = localSendManager;
  }

  @Override
  public void run() {

    File files = manager.context.getFilesDir();

    // Creating the directory lets listFiles return an empty array.
    File directory = new File(files, LogSendManager.LOG_DIR);
    if (!directory.exists()) {
      directory.mkdirs();
    }

    File[] files1 = directory.listFiles();

    if (files1 != null) {

      for (File file1 : files1) {

        String name = file1.getName();
        // Only this process's event files are sent. Files of other processes are left in place.
        if (name.endsWith(LogSendManager.EVENT_FILE_SUFFIX)) {

          EventRecord eventRecord = FlatFileStore.getInstance().readEventRecord(file1);
          String json = JsonConverter.buildSingleEventRecordJson(manager.context, eventRecord);
          boolean success = new HttpSender().sendLog(manager.context, json, 70 * 1000, 70 * 1000);

          // A file that fails to send is kept for a later run.
          if (success) {

            Logger.logDebug(name + " send successfully");
            file1.delete();
          }
        }

      }

    }

    // The service is stopped after the loop whether or not every send succeeded.
    Intent intent = new Intent(manager.context, StatService.class);
    manager.context.stopService(intent);
  }
}
