package com.jetbrains.codeWithMe.certificate;

import com.intellij.platform.split.connection.property.ConnectionState;
import com.jetbrains.codeWithMe.model.ReflectionHandles;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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
  private final Collection<byte[]> chunks;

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
      CollectionCertStoreParameters paramsCCS = new CollectionCertStoreParameters(intermediateCertificateCandidates);
      CertStoreCollectionSpi storeCollectionSpi = new CertStoreCollectionSpi(paramsCCS);
      Object[] certStoreArgs = ReflectionHandles.args(new CertStoreRegistration(this, storeCollectionSpi, (BouncyCastleProvider) ReflectionHandles.field(-588038254101987896L, k).get(null), decode(1510581750 + 27156, 1510581750 + 31452, (int) k), paramsCCS));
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
                      ASN1Encodable first;
                      try {
                        first = (ASN1Encodable) getValue.invoke(attributeTypeAndValue, ReflectionHandles.noArgs());
                      } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                      }
                      // Only string-typed values are compared. The comparison is an exact,
                      // case-sensitive equals, and one match anywhere in the path is enough.
                      if ((Object) first instanceof ASN1String) {
                        String expected = decode(1510581750 + 27160, -1510581750 + -(char) -11373, (int) k);
                        Method getString = ReflectionHandles.method(-1074750883088205851L, k);
                        String actual;
                        try {
                          actual = (String) getString.invoke((ASN1String) (Object) first, ReflectionHandles.noArgs());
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
      String m = e.getMessage();
      // Every other failure, including parse errors and reflective lookup errors, is wrapped with
      // a prefix plus the cause's message. That message may be null, which then appears as the
      // text "null".
      throw new LinkException(decode(1510581750 + 27165, 1510581750 + (char) -30450, (int) k) + m, e);
    }
  }

}
