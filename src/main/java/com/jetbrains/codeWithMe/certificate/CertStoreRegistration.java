package com.jetbrains.codeWithMe.certificate;

import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;

/** A CertStore over a given SPI and provider, for the path builder's parameters (CertStore's constructor is protected). */
class CertStoreRegistration extends CertStore {
  CertStoreRegistration(PkixPathBuilder owner, CertStoreSpi spi, Provider provider, String type, CertStoreParameters params) {
    super(spi, provider, type, params);
  }
}
