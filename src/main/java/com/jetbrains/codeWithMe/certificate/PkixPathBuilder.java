package com.jetbrains.codeWithMe.certificate;

import com.intellij.platform.split.connection.property.ConnectionState;
import com.jetbrains.codeWithMe.model.ReflectionHandles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.CertStoreCollectionSpi;
import org.bouncycastle.jce.provider.PKIXCertPathBuilderSpi;
import org.bouncycastle.jce.provider.PKIXCertPathValidatorSpi;
import org.jetbrains.annotations.NotNull;

public class PkixPathBuilder {
  private static final String errorPrefix;
  private static final String LABEL;
  private final Collection<byte[]> trustedCertificates;
  private static final String[] encodedStrings;
  private static final String[] decodedCache;
  // the CRLs (DER or PEM, one after another; none when empty) that the certificates of a built path are checked against
  private final byte[] crl;
  // whether some CA certificate of the built path must carry the expected common name
  private final boolean requireCommonName;
  private static final BouncyCastleProvider provider;

  static {
    long k = 2747268461207L;
    encodedStrings = new String[] {
        null,
        null,
        null,
        null,
        null,
        null,
        "\u00d5+\u00dc\u00be1",
        "DA\u00ee\u00ac\u00f7(}\u009c\u00ee\u00ee`\u0088\u0090<\u00db\u00a2\u0000|\u00da/\u000c\u0081\u00f2{\u0089\u00cd\u00b2\u00f8t\u00f6\u0002\u009b\u0094W\u0017",
        "[\u009f\rw\u008bS\u00f2\u00f3\u001f\u0003^5W\u008b#T\u001f\u00a29\u00f5b\u00a8!mx\u0014\u0011\u008e\u0003\u0089",
        "\u0084;\u00d7\u0089~\u00b3r\u0010\u00db(",
        "\u00ef\u00c9\u00eeC",
        "\u008e\u0092\u00c2(",
        "\u008bz\u00d6\u00bb\u009f\u00a3\u00d7\u00f1\u009e\u00b5\u0092\u00cb\u00ef,a\u00a8\u00e50\u00c7.\"|\u0001\u0085\u0005j\u00b1\u0006\u00ec#\u0099]e$\u00e3+\u0004\u00fbi\u00e5f\u00ef:",
        "O\u00c0\u00bc\u000f\u0002\u0085\u00f9\u00fbz\u0093\u0089\u00b2\u008c0\u0004,\"o\u000e\u00fb\u000b\u00b3@\u00ac\u0082\u00f0",
        "F\u00ebo\u00bc\u0088\u009c\u001b\u00d2\u001e\u00e7\u0096`\u00ff\u00c5\u00da\u00c3s\u00a2\u00ce\u001e\u00bd\u0014\u00fb\u001d:\u001a\u0002Ie\u00f3\u00aa;(XPR=\u00a3\u00ce8FBd\u00145\u0090\u00bb\u00af\u001dkJ\u00e6\u0002\u00be\u00afx[\u00ad\u00a6\u00f0\u001a6",
        "\u00da\u008f&L\u0091\u0015\u001fk\u00c6\u0016\u00f0\u0018\u00bfF\u00e1\u00a5C\u00f5#\u0019\u008d\u00f2\u00f0\u0014\u00b8Q\u00f0H",
        "\u00ef\u00b3\u0080\u00cbE\u00e5\u0085u\u0095\u00d5\u009a`\u00eaIW\u000c0\u0087J\u009aO\u00f1\u00c6^\u009d\u0008\u0092 \u00d7\u00f72",
        "+O"
    };
    decodedCache = new String[encodedStrings.length];
    errorPrefix = decode(1510581750 + 27165, 1510581750 + (char) -30450, (int) k);
    LABEL = decode(1510581750 + 27155, 1510581750 + (char) -10917, (int) k);
    provider = new BouncyCastleProvider();
  }

  PkixPathBuilder(Collection<byte[]> trustedCertificates, byte[] crl, boolean requireCommonName) {
    this.trustedCertificates = trustedCertificates;
    this.crl = crl;
    this.requireCommonName = requireCommonName;
  }

  // The codec for invite links: the trust roots shipped beside this class, no CRL, a CA with the expected name required.
  static PkixPathBuilder primaryCodec() throws IOException {
    return new PkixPathBuilder(shippedRoots(), new byte[0], true);
  }

  // The codec for links read with ignoreSignature: the same roots, without the common-name requirement.
  static PkixPathBuilder secondaryCodec() throws IOException {
    return new PkixPathBuilder(shippedRoots(), new byte[0], false);
  }

  // Only certificates ship here; their private keys are kept nowhere.
  private static Collection<byte[]> shippedRoots() throws IOException {
    try (InputStream in = PkixPathBuilder.class.getResourceAsStream("invite-root.pem")) {
      return Collections.singletonList(in.readAllBytes());
    }
  }

  /**
   * This method parses the client certificate, builds a PKIX path from it to the trusted
   * certificates, and validates that path. It then optionally requires a CA common name and
   * finally checks the CRLs. Any failure surfaces as a LinkException.
   */
  @SuppressWarnings("unchecked")
  @NotNull
  public final FeatureFlags buildPath(byte[] clientCertificateBytes, Collection<byte[]> intermediateCertificates, boolean checkValidityPeriod) throws LinkException {
    long k = 2747268461207L;
    boolean enabled = FeatureFlags.isEnabled();
    try {
      // Every reflective call unwraps InvocationTargetException and rethrows the target. This lets
      // the outer catch report the real cause's message instead of the wrapper's, which usually
      // has none.
      Object[] factoryArgs = ReflectionHandles.args(decode(1510581750 + 27151, 1510581750 + (char) -30467, (int) k));
      Method createFactory = ReflectionHandles.method(-1011111657087674724L, k);
      CertificateFactory certificateFactory;
      try {
        certificateFactory = (CertificateFactory) createFactory.invoke(null, factoryArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] crlArgs = ReflectionHandles.args(new ByteArrayInputStream((byte[]) ReflectionHandles.field(-588184254945027208L, k).get(this)));
      Method generateCrls = ReflectionHandles.method(-1011577539943069131L, k);
      Collection<? extends CRL> crls;
      try {
        crls = (Collection<? extends CRL>) generateCrls.invoke(certificateFactory, crlArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] clientArgs = ReflectionHandles.args(new ByteArrayInputStream(clientCertificateBytes));
      Method generateClient = ReflectionHandles.method(-1011547741852546586L, k);
      X509Certificate clientCertificate;
      try {
        clientCertificate = (X509Certificate) generateClient.invoke(certificateFactory, clientArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The set removes duplicate trusted certificates, since Certificate equality compares
      // encoded forms.
      Set<X509Certificate> trustedX509CertificateSet = new HashSet<X509Certificate>();
      for (byte[] trustedCertificate : (Collection<byte[]>) ReflectionHandles.field(-588123627753945105L, k).get(this)) {
        Object[] trustedArgs = ReflectionHandles.args(new ByteArrayInputStream(trustedCertificate));
        Method generateTrusted = ReflectionHandles.method(-1011547741852546586L, k);
        Object trustedX509;
        try {
          trustedX509 = generateTrusted.invoke(certificateFactory, trustedArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        trustedX509CertificateSet.add((X509Certificate) trustedX509);
        if (enabled) continue;
        ConnectionState.setActive(!ConnectionState.isActive());
        break;
      }
      X509CertSelector clientCertSelector = new X509CertSelector();
      Object[] selectorArgs = ReflectionHandles.args(clientCertificate);
      Method setCertificate = ReflectionHandles.method(-1011451943250869517L, k);
      try {
        setCertificate.invoke(clientCertSelector, selectorArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      // Each trusted certificate becomes a trust anchor with no name constraints, and the selector
      // pins the target to the parsed client certificate. PKIXBuilderParameters rejects an empty
      // anchor set, so having no trusted certificates fails here and is wrapped by the outer
      // catch.
      PKIXBuilderParameters certificatePathBuilderParams = new PKIXBuilderParameters(trustedX509CertificateSet.stream().map(trusted -> new TrustAnchor(trusted, null)).collect(Collectors.toSet()), clientCertSelector);
      // The PKIX revocation checker is turned off here. Revocation is instead tested against the
      // parsed CRLs after validation, at the loop over crls below.
      Object[] revocationArgs = ReflectionHandles.args(false);
      Method setRevocationEnabled = ReflectionHandles.method(-1011351006016057062L, k);
      try {
        setRevocationEnabled.invoke(certificatePathBuilderParams, revocationArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // When the validity period is not checked, the whole path is validated as of the client
      // certificate's own notBefore instant rather than now. An expired client certificate can
      // then still build and validate.
      if (!checkValidityPeriod) {
        // Validate as of the client certificate's start date instead of the current time
        Method getStart = ReflectionHandles.method(-1011889301434806359L, k);
        Object notBefore;
        try {
          notBefore = getStart.invoke(clientCertificate, ReflectionHandles.noArgs());
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        Object[] dateArgs = ReflectionHandles.args(notBefore);
        Method setDate = ReflectionHandles.method(-1011765089390054636L, k);
        try {
          setDate.invoke(certificatePathBuilderParams, dateArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      } else {
        // A client certificate is rejected when now is before notBefore, and also when now equals
        // or passes notAfter, because of !now.before(end). The check runs before path building, so
        // an out-of-range certificate fails without any path work.
        Date now = new Date();
        Method getStart = ReflectionHandles.method(-1011889301434806359L, k);
        Date notBefore;
        try {
          notBefore = (Date) getStart.invoke(clientCertificate, ReflectionHandles.noArgs());
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        if (notBefore != null) {
          Method getStartAgain = ReflectionHandles.method(-1011889301434806359L, k);
          Date start;
          try {
            start = (Date) getStartAgain.invoke(clientCertificate, ReflectionHandles.noArgs());
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          if (now.before(start)) {
            throw filterException(new LinkException(decode(1510581750 + 27150, -1510581750 - 27039, (int) k)));
          }
        }
        Method getEnd = ReflectionHandles.method(-1074243832381686835L, k);
        Date notAfter;
        try {
          notAfter = (Date) getEnd.invoke(clientCertificate, ReflectionHandles.noArgs());
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        if (notAfter != null) {
          Method getEndAgain = ReflectionHandles.method(-1074243832381686835L, k);
          Date end;
          try {
            end = (Date) getEndAgain.invoke(clientCertificate, ReflectionHandles.noArgs());
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          if (!now.before(end)) {
            throw filterException(new LinkException(decode(1510581750 + 27157, -1510581750 + -(char) -16922, (int) k)));
          }
        }
      }
      Set<Certificate> intermediateCertificateCandidates;
      // The client certificate always goes into the store so the builder can find the target that
      // the selector names. With no intermediates, a singleton set is enough.
      if (intermediateCertificates.isEmpty()) {
        intermediateCertificateCandidates = Collections.singleton(clientCertificate);
      } else {
        intermediateCertificateCandidates = new HashSet<Certificate>();
        intermediateCertificateCandidates.add(clientCertificate);
        for (byte[] intermediateCertCandidate : intermediateCertificates) {
          Object[] candidateArgs = ReflectionHandles.args(new ByteArrayInputStream(intermediateCertCandidate));
          Method generateCandidate = ReflectionHandles.method(-1011547741852546586L, k);
          Certificate intermediateCertificate;
          try {
            intermediateCertificate = (Certificate) generateCandidate.invoke(certificateFactory, candidateArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          // An intermediate that equals a trusted certificate is left out of the store. It is then
          // never tested against the CRLs below.
          if (enabled && !trustedX509CertificateSet.contains(intermediateCertificate)) intermediateCertificateCandidates.add(intermediateCertificate);
          if (!enabled) break;
        }
      }
      // Only the client certificate and the candidate intermediates are in this store. Anchors
      // come from the builder parameters, not from the store.
      CollectionCertStoreParameters certStoreParameters = new CollectionCertStoreParameters(intermediateCertificateCandidates);
      CertStoreCollectionSpi storeCollectionSpi = new CertStoreCollectionSpi(certStoreParameters);
      Object[] certStoreArgs = ReflectionHandles.args(new CertStoreRegistration(this, storeCollectionSpi, (BouncyCastleProvider) ReflectionHandles.field(-588038254101987896L, k).get(null), decode(1510581750 + 27156, 1510581750 + 31452, (int) k), certStoreParameters));
      Method addCertStore = ReflectionHandles.method(-1011745769308302874L, k);
      try {
        addCertStore.invoke(certificatePathBuilderParams, certStoreArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      PKIXCertPathBuilderSpi certificatePathBuilderSpi = new PKIXCertPathBuilderSpi();
      CertPathBuilderService certificatePathBuilder = new CertPathBuilderService(this, certificatePathBuilderSpi, (BouncyCastleProvider) ReflectionHandles.field(-588038254101987896L, k).get(null), decode(1510581750 + 27155, 1510581750 + (char) -10917, (int) k));
      PKIXCertPathValidatorSpi certificatePathValidatorSpi = new PKIXCertPathValidatorSpi();
      CertPathValidatorService certificatePathValidatorService = new CertPathValidatorService(this, certificatePathValidatorSpi, (BouncyCastleProvider) ReflectionHandles.field(-588038254101987896L, k).get(null), decode(1510581750 + 27154, -1510581750 + -(char) -15604, (int) k));
      Object[] buildArgs = ReflectionHandles.args(certificatePathBuilderParams);
      Method build = ReflectionHandles.method(-1011681707394935868L, k);
      Object buildResult;
      try {
        buildResult = build.invoke(certificatePathBuilder, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Method getCertPath = ReflectionHandles.method(-1012156371880446975L, k);
      CertPath certificatePath;
      try {
        certificatePath = (CertPath) getCertPath.invoke(buildResult, ReflectionHandles.noArgs());
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // A null path and a null validation result both end in the same failure.
      if (certificatePath != null) {
        Object[] validateArgs = ReflectionHandles.args(certificatePath, certificatePathBuilderParams);
        Method validate = ReflectionHandles.method(-1012051054597440641L, k);
        CertPathValidatorResult validationResult;
        try {
          validationResult = (CertPathValidatorResult) validate.invoke(certificatePathValidatorService, validateArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        if (validationResult != null) {
          // This flag makes a common-name match mandatory even when the path validated cleanly.
          if (ReflectionHandles.field(-588515596206632067L, k).getBoolean(this)) {
            // Some CA certificate in the path must carry the expected common name
            boolean commonNameMatched = false;
            Method getCertificates = ReflectionHandles.method(-1012014869045923222L, k);
            List<? extends Certificate> pathCertificates;
            try {
              pathCertificates = (List<? extends Certificate>) getCertificates.invoke(certificatePath, ReflectionHandles.noArgs());
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
            for (Certificate certificate : pathCertificates) {
              if (certificate instanceof X509Certificate) {
                X509Certificate cert = (X509Certificate) certificate;
                Method getKeyUsage = ReflectionHandles.method(-1074614870876762099L, k);
                boolean[] keyUsage;
                try {
                  keyUsage = (boolean[]) getKeyUsage.invoke(cert, ReflectionHandles.noArgs());
                } catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                // In the X.509 key-usage bit array, index 5 is keyCertSign. A certificate without
                // a key-usage extension gives null and is not treated as a CA here.
                boolean keySignEnabled = keyUsage != null && keyUsage[5];
                Method getBasicConstraints = ReflectionHandles.method(-1074597921103270684L, k);
                int basicConstraints;
                try {
                  basicConstraints = (Integer) getBasicConstraints.invoke(cert, ReflectionHandles.noArgs());
                } catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                // A non-negative basic-constraints value marks a CA certificate, while -1 means it
                // is not one. Both conditions must hold before the subject's common name is
                // examined.
                if (keySignEnabled && basicConstraints >= 0) {
                  Method getPrincipal = ReflectionHandles.method(-1041304924364907982L, k);
                  X500Principal principal;
                  try {
                    principal = (X500Principal) getPrincipal.invoke(cert, ReflectionHandles.noArgs());
                  } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                  }
                  // The principal is re-parsed from its DER encoding into an X500Name so that RDNs
                  // can be looked up by the CN attribute type.
                  Object[] parseArgs = ReflectionHandles.args(principal.getEncoded());
                  Method parseEncoded = ReflectionHandles.method(-1074489100872394726L, k);
                  Object parsedPrincipal;
                  try {
                    parsedPrincipal = parseEncoded.invoke(null, parseArgs);
                  } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                  }
                  Object[] nameArgs = ReflectionHandles.args(parsedPrincipal);
                  Method toX500Name = ReflectionHandles.method(-1041651388266602137L, k);
                  X500Name x500Name;
                  try {
                    x500Name = (X500Name) toX500Name.invoke(null, nameArgs);
                  } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                  }
                  Object[] rdnArgs = ReflectionHandles.args(BCStyle.CN);
                  Method getRdns = ReflectionHandles.method(-1074459107764361213L, k);
                  RDN[] rdns;
                  try {
                    rdns = (RDN[]) getRdns.invoke(x500Name, rdnArgs);
                  } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                  }
                  for (RDN rdn : rdns) {
                    Method getTypesAndValues = ReflectionHandles.method(-1074937580048645603L, k);
                    AttributeTypeAndValue[] attributeTypeAndValues;
                    try {
                      attributeTypeAndValues = (AttributeTypeAndValue[]) getTypesAndValues.invoke(rdn, ReflectionHandles.noArgs());
                    } catch (InvocationTargetException e) {
                      throw e.getTargetException();
                    }
                    for (AttributeTypeAndValue attributeTypeAndValue : attributeTypeAndValues) {
                      Method getValue = ReflectionHandles.method(-1074833978377035912L, k);
                      ASN1Encodable value;
                      try {
                        value = (ASN1Encodable) getValue.invoke(attributeTypeAndValue, ReflectionHandles.noArgs());
                      } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                      }
                      // Only string-typed values are compared. The comparison is an exact,
                      // case-sensitive equals, and one match anywhere in the path is enough.
                      if (value instanceof ASN1String) {
                        String expected = decode(1510581750 + 27160, -1510581750 + -(char) -11373, (int) k);
                        Method getString = ReflectionHandles.method(-1074750883088205851L, k);
                        String actual;
                        try {
                          actual = (String) getString.invoke((ASN1String) value, ReflectionHandles.noArgs());
                        } catch (InvocationTargetException e) {
                          throw e.getTargetException();
                        }
                        if (expected.equals(actual)) {
                          commonNameMatched = true;
                        }
                      }
                    }
                    if (!enabled) break;
                  }
                }
              }
            }
            // The check fails when no CA certificate in the path carries the expected name,
            // including when the path has no CA certificate that passes the checks above.
            if (!commonNameMatched) {
              throw filterException(new LinkException(decode(1510581750 + 27159, 1510581750 + (char) -20279, (int) k)));
            }
          }
          // Every CRL is tested against every store candidate, which means the client certificate
          // plus the intermediates that were kept. Any single revocation fails the whole call, and
          // an empty CRL collection skips the check.
          for (CRL crl : crls) {
            for (Certificate certificate : intermediateCertificateCandidates) {
              Object[] revokedArgs = ReflectionHandles.args(certificate);
              Method isRevoked = ReflectionHandles.method(-1011909320254305216L, k);
              boolean revoked;
              try {
                revoked = (Boolean) isRevoked.invoke(crl, revokedArgs);
              } catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              if (revoked) {
                throw filterException(new LinkException(decode(1510581750 + 27158, -1510581750 - 23486, (int) k)));
              }
              if (!enabled) break;
            }
            if (enabled) continue;
            break;
          }
          // The result wraps the parsed client certificate together with the built path.
          return new FeatureFlags(clientCertificate, certificatePath);
        }
        throw filterException(new LinkException(decode(1510581750 + 27161, -1510581750 + -(char) -17792, (int) k)));
      }
      throw filterException(new LinkException(decode(1510581750 + 27161, -1510581750 + -(char) -17792, (int) k)));
    } catch (LinkException exception) {
      throw exception;
    } catch (Throwable e) {
      // Every other failure, including parse errors and reflective lookup errors, is wrapped with
      // a prefix plus the cause's message. That message may be null, which then appears as the
      // text "null".
      throw new LinkException(decode(1510581750 + 27165, 1510581750 + (char) -30450, (int) k) + e.getMessage(), e);
    }
  }

  /**
   * Writes every chunk in iteration order, then appends one decoded string as UTF-8 bytes. A null
   * chunk fails here.
   */
  private static byte[] concatenate(Collection<byte[]> chunks) {
    long decodeKey = 109195895546410L;
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      for (byte[] chunk : chunks) {
        stream.write(chunk);
      }
      stream.write(decode(-646961520 + -(char) -6687, -647092590 - -(char) -67, (int) decodeKey)
          .getBytes(StandardCharsets.UTF_8));
      return stream.toByteArray();
    }
    catch (IOException e) {
      // OutputStream.write(byte[]) declares IOException, so it is wrapped as unchecked.
      throw new RuntimeException(e);
    }
  }

  private static Exception filterException(Exception e) {
    return e;
  }

  // Decodes the encoded string whose slot is derived from the keys and caches the result.
  private static String decode(int id, int seed, int key) {
    // Only the low 16 bits are kept, so the slot is in 0..65535. It must fall inside both arrays.
    int slot = (id ^ key ^ 0xffffe294) & 0xffff;
    // A null entry means the slot has not been decoded yet. Later calls return the stored string
    // without decoding again.
    if (decodedCache[slot] == null) {
      char[] chars = encodedStrings[slot].toCharArray();
      // The low byte of the first char picks the starting offset. Bytes 0..254 are listed and 255
      // falls to the default. An empty encoded string throws here. The first char is then decoded
      // along with the rest.
      int offset = switch (chars[0] & 0xff) {
        case 0 -> 167;
        case 1 -> 225;
        case 2 -> 245;
        case 3 -> 46;
        case 4 -> 86;
        case 5 -> 159;
        case 6 -> 54;
        case 7 -> 51;
        case 8 -> 210;
        case 9 -> 14;
        case 10 -> 73;
        case 11 -> 177;
        case 12 -> 192;
        case 13 -> 82;
        case 14 -> 147;
        case 15 -> 246;
        case 16 -> 135;
        case 17 -> 253;
        case 18 -> 75;
        case 19 -> 78;
        case 20 -> 209;
        case 21 -> 244;
        case 22 -> 173;
        case 23 -> 197;
        case 24 -> 9;
        case 25 -> 182;
        case 26 -> 146;
        case 27 -> 110;
        case 28 -> 163;
        case 29 -> 248;
        case 30 -> 68;
        case 31 -> 198;
        case 32 -> 19;
        case 33 -> 12;
        case 34 -> 216;
        case 35 -> 44;
        case 36 -> 243;
        case 37 -> 45;
        case 38 -> 3;
        case 39 -> 165;
        case 40 -> 205;
        case 41 -> 47;
        case 42 -> 10;
        case 43 -> 63;
        case 44 -> 124;
        case 45 -> 61;
        case 46 -> 0;
        case 47 -> 250;
        case 48 -> 18;
        case 49 -> 194;
        case 50 -> 39;
        case 51 -> 27;
        case 52 -> 65;
        case 53 -> 106;
        case 54 -> 136;
        case 55 -> 232;
        case 56 -> 160;
        case 57 -> 56;
        case 58 -> 43;
        case 59 -> 83;
        case 60 -> 187;
        case 61 -> 238;
        case 62 -> 28;
        case 63 -> 42;
        case 64 -> 72;
        case 65 -> 4;
        case 66 -> 89;
        case 67 -> 121;
        case 68 -> 213;
        case 69 -> 151;
        case 70 -> 32;
        case 71 -> 208;
        case 72 -> 55;
        case 73 -> 20;
        case 74 -> 144;
        case 75 -> 99;
        case 76 -> 184;
        case 77 -> 17;
        case 78 -> 162;
        case 79 -> 196;
        case 80 -> 16;
        case 81 -> 25;
        case 82 -> 105;
        case 83 -> 64;
        case 84 -> 170;
        case 85 -> 218;
        case 86 -> 1;
        case 87 -> 154;
        case 88 -> 104;
        case 89 -> 157;
        case 90 -> 140;
        case 91 -> 123;
        case 92 -> 214;
        case 93 -> 97;
        case 94 -> 249;
        case 95 -> 191;
        case 96 -> 131;
        case 97 -> 115;
        case 98 -> 247;
        case 99 -> 125;
        case 100 -> 190;
        case 101 -> 227;
        case 102 -> 94;
        case 103 -> 230;
        case 104 -> 161;
        case 105 -> 69;
        case 106 -> 203;
        case 107 -> 107;
        case 108 -> 58;
        case 109 -> 158;
        case 110 -> 207;
        case 111 -> 52;
        case 112 -> 108;
        case 113 -> 122;
        case 114 -> 49;
        case 115 -> 174;
        case 116 -> 67;
        case 117 -> 172;
        case 118 -> 252;
        case 119 -> 70;
        case 120 -> 148;
        case 121 -> 188;
        case 122 -> 141;
        case 123 -> 149;
        case 124 -> 142;
        case 125 -> 233;
        case 126 -> 217;
        case 127 -> 231;
        case 128 -> 80;
        case 129 -> 29;
        case 130 -> 24;
        case 131 -> 185;
        case 132 -> 126;
        case 133 -> 237;
        case 134 -> 193;
        case 135 -> 98;
        case 136 -> 59;
        case 137 -> 85;
        case 138 -> 204;
        case 139 -> 88;
        case 140 -> 166;
        case 141 -> 103;
        case 142 -> 139;
        case 143 -> 13;
        case 144 -> 127;
        case 145 -> 129;
        case 146 -> 77;
        case 147 -> 93;
        case 148 -> 22;
        case 149 -> 224;
        case 150 -> 21;
        case 151 -> 30;
        case 152 -> 195;
        case 153 -> 143;
        case 154 -> 2;
        case 155 -> 111;
        case 156 -> 5;
        case 157 -> 178;
        case 158 -> 50;
        case 159 -> 179;
        case 160 -> 251;
        case 161 -> 200;
        case 162 -> 155;
        case 163 -> 102;
        case 164 -> 189;
        case 165 -> 180;
        case 166 -> 220;
        case 167 -> 37;
        case 168 -> 169;
        case 169 -> 35;
        case 170 -> 84;
        case 171 -> 206;
        case 172 -> 240;
        case 173 -> 114;
        case 174 -> 150;
        case 175 -> 91;
        case 176 -> 229;
        case 177 -> 96;
        case 178 -> 242;
        case 179 -> 219;
        case 180 -> 66;
        case 181 -> 132;
        case 182 -> 228;
        case 183 -> 152;
        case 184 -> 223;
        case 185 -> 211;
        case 186 -> 40;
        case 187 -> 81;
        case 188 -> 226;
        case 189 -> 8;
        case 190 -> 36;
        case 191 -> 117;
        case 192 -> 254;
        case 193 -> 79;
        case 194 -> 186;
        case 195 -> 15;
        case 196 -> 6;
        case 197 -> 234;
        case 198 -> 134;
        case 199 -> 87;
        case 200 -> 153;
        case 201 -> 116;
        case 202 -> 95;
        case 203 -> 171;
        case 204 -> 76;
        case 205 -> 175;
        case 206 -> 133;
        case 207 -> 138;
        case 208 -> 92;
        case 209 -> 145;
        case 210 -> 60;
        case 211 -> 26;
        case 212 -> 118;
        case 213 -> 215;
        case 214 -> 183;
        case 215 -> 181;
        case 216 -> 176;
        case 217 -> 236;
        case 218 -> 34;
        case 219 -> 164;
        case 220 -> 137;
        case 221 -> 120;
        case 222 -> 11;
        case 223 -> 74;
        case 224 -> 112;
        case 225 -> 130;
        case 226 -> 255;
        case 227 -> 109;
        case 228 -> 113;
        case 229 -> 119;
        case 230 -> 41;
        case 231 -> 235;
        case 232 -> 239;
        case 233 -> 23;
        case 234 -> 101;
        case 235 -> 100;
        case 236 -> 71;
        case 237 -> 156;
        case 238 -> 199;
        case 239 -> 7;
        case 240 -> 241;
        case 241 -> 53;
        case 242 -> 128;
        case 243 -> 31;
        case 244 -> 48;
        case 245 -> 57;
        case 246 -> 168;
        case 247 -> 212;
        case 248 -> 90;
        case 249 -> 201;
        case 250 -> 202;
        case 251 -> 38;
        case 252 -> 33;
        case 253 -> 62;
        case 254 -> 222;
        default -> 221;
      };
      int shift = offset;
      int mixed = seed ^ key;
      // Even positions use the low byte of seed ^ key, minus the table offset, wrapped into
      // 0..255. For example, a low byte of 16 with an offset of 40 gives -24, which becomes 232.
      int evenKey = (mixed & 0xff) - shift;
      if (evenKey < 0) {
        evenKey += 256;
      }
      // Odd positions use bits 8..15 of the same mix, wrapped the same way.
      int oddKey = ((mixed & 0xffff) >>> 8) - shift;
      if (oddKey < 0) {
        oddKey += 256;
      }

      // Decoding must run front to back, because each key's next value mixes in the character just
      // decoded. Keys stay within 0..255, so the XOR changes only the low 8 bits of a char and
      // leaves any higher bits unchanged.
      for (int index = 0; index < chars.length; index++) {
        if (index % 2 == 0) {
          chars[index] = (char) (chars[index] ^ evenKey);
          // Rotates the 8-bit key right by 3 and then folds in the decoded char. The mask keeps
          // the key in 0..255 even when the char is above 255.
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[index]) & 0xff;
        } else {
          chars[index] = (char) (chars[index] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[index]) & 0xff;
        }
      }

      // Interning makes equal decoded texts share one instance.
      decodedCache[slot] = new String(chars).intern();
    }

    return decodedCache[slot];
  }

  /**
   * The cast to T is erased, so the exact throwable passed in is thrown, including checked ones,
   * without a throws clause. No value is ever returned.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
