package com.jetbrains.codeWithMe.certificate;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

/** The invite link's signature check: the key from the link's certificate, the signed bytes, then the signature. */
public class SignatureVerifier {
  private Signature signature;

  public void initVerify(PublicKey key) throws GeneralSecurityException {
    signature = Signature.getInstance("SHA256withRSA");
    signature.initVerify(key);
  }

  public void update(byte[] data, int offset, int length) throws GeneralSecurityException {
    signature.update(data, offset, length);
  }

  public boolean verify(byte[] signatureBytes) throws GeneralSecurityException {
    return signature.verify(signatureBytes);
  }
}
