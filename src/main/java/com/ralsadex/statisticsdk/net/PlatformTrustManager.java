/*
 * Passes server-certificate checks to the first X509TrustManager found in the default
 * TrustManagerFactory set up with the system trust store. If none can be found, each server check
 * fails.
 */
package com.ralsadex.statisticsdk.net;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks server certificates against the platform's default trust store.
 */
class PlatformTrustManager implements X509TrustManager {

  private final X509TrustManager platformTrustManager = findPlatformTrustManager();

  private static X509TrustManager findPlatformTrustManager() {
    try {
      TrustManagerFactory factory =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory load the platform's default trust anchors.
      factory.init((KeyStore) null);
      for (TrustManager manager : factory.getTrustManagers()) {
        if (manager instanceof X509TrustManager) {
          return (X509TrustManager) manager;
        }
      }
    } catch (GeneralSecurityException ignored) {
      // no usable platform trust manager; server checks will fail
    }
    // This is reached when the factory offers no X509 manager or its setup threw, and then the
    // field stays null.
    return null;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) {
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    // Throwing here makes the TLS handshake fail rather than accept an unchecked chain.
    if (platformTrustManager == null) {
      throw new CertificateException("No platform trust manager available");
    }
    platformTrustManager.checkServerTrusted(chain, authType);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    // An empty array, not null, is returned when there is no platform manager.
    return platformTrustManager != null
        ? platformTrustManager.getAcceptedIssuers()
        : new X509Certificate[0];
  }
}
