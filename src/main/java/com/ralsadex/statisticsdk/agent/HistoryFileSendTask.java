/*
 * Runs on the send manager's handler thread to upload stored event files one by one and then stop
 * the stat service. Only files whose names end with this process's event suffix are taken; each is
 * read, turned into single-event JSON and posted with 70-second timeouts. Only files the server
 * accepts are deleted, so a failed file stays in the log directory for a later run.
 */
package com.ralsadex.statisticsdk.agent;

import android.content.Intent;

import com.ralsadex.statisticsdk.flat.EventRecord;
import com.ralsadex.statisticsdk.installer.StatService;
import com.ralsadex.statisticsdk.net.HttpSender;
import com.ralsadex.statisticsdk.util.FlatFileStore;
import com.ralsadex.statisticsdk.util.JsonConverter;
import com.ralsadex.statisticsdk.util.Logger;

import java.io.File;

class HistoryFileSendTask implements Runnable {

  final LogSendManager manager;

  HistoryFileSendTask(LogSendManager manager) {
    this.manager = manager;
  }

  @Override
  public void run() {

    File filesDir = manager.context.getFilesDir();

    // Creating the directory lets listFiles return an empty array.
    File directory = new File(filesDir, LogSendManager.LOG_DIR);
    if (!directory.exists()) {
      directory.mkdirs();
    }

    // listFiles returns null if the path is not a readable directory, which the null check below
    // covers.
    File[] logFiles = directory.listFiles();

    if (logFiles != null) {

      for (File file : logFiles) {

        String name = file.getName();
        if (name.endsWith(LogSendManager.EVENT_FILE_SUFFIX)) {

          EventRecord eventRecord = FlatFileStore.getInstance().readEventRecord(file);
          String json = JsonConverter.buildSingleEventRecordJson(manager.context, eventRecord);
          boolean success = new HttpSender().sendLog(manager.context, json, 70 * 1000, 70 * 1000);

          if (success) {

            Logger.logDebug(name + " send successfully");
            file.delete();
          }
        }

      }

    }

    // The service is stopped after the loop, whether or not any file was sent.
    Intent intent = new Intent(manager.context, StatService.class);
    manager.context.stopService(intent);
  }
}
