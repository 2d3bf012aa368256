/*
 * Sends upload JSON to the configured server over HttpURLConnection and reports which data files
 * went through. sendLog does one POST and keeps the status code and body of its latest call in
 * fields. sendLogFiles converts each data file to session JSON and sends it with sendLog. It then
 * reads those fields to tell the callback why the failed files failed.
 */
package com.ralsadex.statisticsdk.net;

import android.content.Context;
import android.text.TextUtils;

import com.ralsadex.statisticsdk.util.FlatFileStore;
import com.ralsadex.statisticsdk.util.JsonConverter;
import com.ralsadex.statisticsdk.util.Logger;
import com.ralsadex.statisticsdk.util.MetaDataUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * POSTs JSON to the server domain (MetaDataUtils.getServerDomain). A domain without a scheme is
 * reached over HTTPS, and only at the hosts that AllowedHostnameVerifier lets through.
 */
public class HttpSender {

  private UploadCallback uploadCallback;
  /**
   * Both hold the result of the latest sendLog call only; after an exception they become 0 and the
   * exception's text.
   */
  private String lastResponse = "";
  private int lastStatusCode;

  public void setUploadCallback(UploadCallback uploadCallback) {
    this.uploadCallback = uploadCallback;
  }

  /**
   * @return true when the server answers HTTP 200
   */
  public boolean sendLog(Context context, String json, int connectTimeout, int readTimeout) {
    String domain = MetaDataUtils.getServerDomain(context);
    if (TextUtils.isEmpty(json) || TextUtils.isEmpty(domain)) {
      Logger.logDebug("nothing to send or no server domain");
      return false;
    }
    HttpURLConnection connection = null;
    try {
      URL url = new URL(domain.contains("://") ? domain : "https://" + domain);
      connection = (HttpURLConnection) url.openConnection();
      // Only HTTPS connections get the TLS socket factory and hostname verifier; a plain http
      // domain skips both.
      if (connection instanceof HttpsURLConnection) {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{new PlatformTrustManager()}, new SecureRandom());
        ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
        ((HttpsURLConnection) connection).setHostnameVerifier(new AllowedHostnameVerifier(this));
      }
      connection.setConnectTimeout(connectTimeout);
      connection.setReadTimeout(readTimeout);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      OutputStream out = connection.getOutputStream();
      out.write(json.getBytes("UTF-8"));
      out.close();
      lastStatusCode = connection.getResponseCode();
      // A status of 400 or more is read from the error stream, which may be null, hence the null
      // check in the loop.
      InputStream in = lastStatusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
      ByteArrayOutputStream response = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      // Stops when read returns -1 at the end of the stream, or 0.
      for (int n; in != null && (n = in.read(buffer)) > 0; ) {
        response.write(buffer, 0, n);
      }
      lastResponse = response.toString("UTF-8");
      Logger.logDebug("response " + lastStatusCode + ":" + lastResponse);
      // Only exactly 200 counts as success; a 201 or 204 returns false even though its body was
      // read.
      return lastStatusCode == 200;
    } catch (Exception e) {
      Logger.logError("send failed:" + e);
      lastStatusCode = 0;
      lastResponse = e.toString();
      return false;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Sends each data file as a session report. The files sent go to onUploadDone, the rest to
   * onUploadFailed with the last response.
   *
   * @return true when the list was not empty and every file was sent
   */
  public boolean sendLogFiles(Context context, List<File> files, int connectTimeout, int readTimeout) {
    // Files are sent one at a time in list order. A file whose conversion yields empty JSON fails
    // without any request.
    List<File> sent = new ArrayList<>();
    List<File> failed = new ArrayList<>();
    for (File file : files) {
      String json = JsonConverter.buildSessionJson(context, FlatFileStore.getInstance().readAppData(file));
      (sendLog(context, json, connectTimeout, readTimeout) ? sent : failed).add(file);
    }
    if (uploadCallback != null) {
      if (!sent.isEmpty()) {
        uploadCallback.onUploadDone(sent);
      }
      if (!failed.isEmpty()) {
        // The response and status passed here come from the final sendLog call, which may belong
        // to a file that was sent.
        uploadCallback.onUploadFailed(failed, lastResponse, lastStatusCode);
      }
    }
    // An empty list returns false. With three files of which one failed, it also returns false.
    return !files.isEmpty() && failed.isEmpty();
  }
}
