/*
 * Callback for uploading a list of files, with one method for success and one for failure with a
 * message and code.
 */
package com.ralsadex.statisticsdk.net;

import java.io.File;
import java.util.List;

/**
 * 发送回调
 */
public interface UploadCallback {

  public void onUploadDone(final List<File> files);

  void onUploadFailed(List<File> files, String msg, int code);

}
