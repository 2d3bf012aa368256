/*
 * Accepts a TLS hostname only when it equals one of five fixed upload hosts and the platform's
 * default verifier also matches it against the session's certificate. Any other hostname is
 * rejected outright.
 */
package com.ralsadex.statisticsdk.net;

import com.ralsadex.statisticsdk.util.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class AllowedHostnameVerifier implements HostnameVerifier {

  final HttpSender uploader;

  AllowedHostnameVerifier(HttpSender uploader) {
    this.uploader = uploader;
  }

  @Override
  public boolean verify(String hostname, SSLSession sslSession) {
    Logger.logDebug("host name:" + hostname);
    if (hostname.equals("gstest.cn.upload.example")) {
      return matchesCertificate(hostname, sslSession);
    }
    if (hostname.equals("dg.ru.upload.example")) {
      return matchesCertificate(hostname, sslSession);
    }
    if (hostname.equals("dg.eu.upload.example")) {
      return matchesCertificate(hostname, sslSession);
    }
    if (hostname.equals("dg.us.upload.example")) {
      return matchesCertificate(hostname, sslSession);
    }
    if (hostname.equals("dg.cn.upload.example")) {
      return matchesCertificate(hostname, sslSession);
    }
    // equals compares exactly, so the same host written in different letter case is rejected here.
    return false;
  }

  // An allowed host must still match the certificate presented in the session
  private boolean matchesCertificate(String hostname, SSLSession sslSession) {
    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
  }
}
