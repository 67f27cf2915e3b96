package com.jetbrains.codeWithMe.certificate;

import java.security.Provider;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorSpi;

/** A CertPathValidator over a given SPI and provider (CertPathValidator's constructor is protected). */
class CertPathValidatorService extends CertPathValidator {
  CertPathValidatorService(PkixPathBuilder owner, CertPathValidatorSpi spi, Provider provider, String algorithm) {
    super(spi, provider, algorithm);
  }
}
