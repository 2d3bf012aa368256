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
  public boolean verify(String s, SSLSession sslSession) {
    Logger.logDebug("host name:" + s);
    // Only these five hosts can pass; any other name is rejected even if its certificate is valid.
    // An allowed host must still pass the platform default verifier.
    if (s.equals("gstest.cn.upload.example")) {
      return matchesCertificate(s, sslSession);
    }
    if (s.equals("dg.ru.upload.example")) {
      return matchesCertificate(s, sslSession);
    }
    if (s.equals("dg.eu.upload.example")) {
      return matchesCertificate(s, sslSession);
    }
    if (s.equals("dg.us.upload.example")) {
      return matchesCertificate(s, sslSession);
    }
    if (s.equals("dg.cn.upload.example")) {
      return matchesCertificate(s, sslSession);
    }
    return false;
  }

  // An allowed host must still match the certificate presented in the session
  private boolean matchesCertificate(String s, SSLSession sslSession) {
    return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
  }
}
