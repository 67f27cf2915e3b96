/*
 * Builds X.509 certificates and CRLs with Bouncy Castle for the certificate tests. issue makes a
 * self-signed root when there is no issuer, and otherwise signs with the issuer's private key. CA
 * certificates get critical basicConstraints and keyUsage extensions, while leaves get none.
 * Serials come from one shared counter, so a CRL entry names exactly one certificate.
 */
package com.jetbrains.codeWithMe.certificate

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.CRLReason
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.util.Date
import java.util.concurrent.atomic.AtomicLong

/** A certificate made at test time with its key, which lives only in memory. */
class Issued(val cert: X509Certificate, val key: PrivateKey)

/**
 * An AtomicLong hands out unique serials even when tests run in parallel; the first is 1.
 */
private val serials = AtomicLong(1)

/**
 * Counts from the current instant: days(-1) is 24 hours ago and days(5) is 5 days ahead.
 */
fun days(n: Long): Instant = Instant.now().plus(Duration.ofDays(n))

/**
 * An "EC" key is 256 bits; any other algorithm, such as "RSA", gets 2048 bits.
 */
fun keyPair(algorithm: String = "EC"): KeyPair =
  KeyPairGenerator.getInstance(algorithm).apply { initialize(if (algorithm == "EC") 256 else 2048) }.generateKeyPair()

/**
 * The signature algorithm follows the signing key's type: an RSA key uses SHA256withRSA and any
 * other uses SHA256withECDSA. An EC issuer can therefore sign for an RSA subject key.
 */
private fun signer(key: PrivateKey) = JcaContentSignerBuilder(if (key.algorithm == "RSA") "SHA256withRSA" else "SHA256withECDSA").build(key)

/** A CA (self-signed when [issuer] is null) or a leaf, valid from [from] to [to]. */
fun issue(name: String, issuer: Issued?, ca: Boolean, from: Instant = days(-1), to: Instant = days(1),
          keys: KeyPair = keyPair()): Issued {
  val serial = BigInteger.valueOf(serials.getAndIncrement())
  val subject = X500Name("CN=$name")
  // Without an issuer the subject name is also the issuer name. With one, the issuer name is taken
  // from the issuer's certificate.
  val builder = if (issuer == null) JcaX509v3CertificateBuilder(subject, serial, Date.from(from), Date.from(to), subject, keys.public)
  else JcaX509v3CertificateBuilder(issuer.cert, serial, Date.from(from), Date.from(to), subject, keys.public)
  if (ca) {
    // Both extensions are marked critical, and keyUsage allows signing certificates and CRLs.
    builder.addExtension(Extension.basicConstraints, true, BasicConstraints(true))
    builder.addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign or KeyUsage.cRLSign))
  }
  // Signed with the issuer's key when there is one, otherwise with the subject's own private key.
  val holder = builder.build(signer(issuer?.key ?: keys.private))
  // The returned key is always the subject's own private key, never the signer's.
  return Issued(JcaX509CertificateConverter().getCertificate(holder), keys.private)
}

/** A DER CRL of [ca] that revokes [revoked]. */
fun revocationList(ca: Issued, revoked: Issued): ByteArray =
  JcaX509v2CRLBuilder(ca.cert, Date()).addCRLEntry(revoked.cert.serialNumber, Date(), CRLReason.keyCompromise)
    .build(signer(ca.key)).encoded
