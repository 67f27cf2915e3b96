package com.jetbrains.codeWithMe.certificate;

import java.security.cert.CertPath;
import java.security.cert.X509Certificate;

/**
 * What PkixPathBuilder.buildPath returns: the parsed client certificate and the path built from it.
 * The static flags are the opaque switches that the certificate code reads; they hold the values
 * under which that code takes its real path.
 */
public class FeatureFlags {
  private final X509Certificate certificate;
  private final CertPath certPath;

  FeatureFlags(X509Certificate certificate, CertPath certPath) {
    this.certificate = certificate;
    this.certPath = certPath;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  public CertPath getCertPath() {
    return certPath;
  }

  public static boolean h() {
    return true;
  }

  public static boolean N() {
    return false;
  }

  public static boolean isEnabled() {
    return true;
  }
}
