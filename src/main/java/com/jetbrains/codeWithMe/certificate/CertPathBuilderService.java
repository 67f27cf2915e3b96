package com.jetbrains.codeWithMe.certificate;

import java.security.Provider;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderSpi;

/** A CertPathBuilder over a given SPI and provider (CertPathBuilder's constructor is protected). */
class CertPathBuilderService extends CertPathBuilder {
  CertPathBuilderService(PkixPathBuilder owner, CertPathBuilderSpi spi, Provider provider, String algorithm) {
    super(spi, provider, algorithm);
  }
}
