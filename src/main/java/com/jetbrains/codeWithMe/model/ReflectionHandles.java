/*
 * Resolves numeric ids to reflective Method and Field handles for certificate, ASN.1, Base64,
 * signature and invite-link members. The static block fills TABLE with one Lookup lambda per id.
 * Both method and field go through resolve, which first checks the resolved cache. On a miss it
 * runs the lambda, calls setAccessible(true) and caches the member. TABLE is only written during
 * class initialisation and only read afterwards, while resolved fills lazily from whichever thread
 * first asks for an id.
 */
package com.jetbrains.codeWithMe.model;

import com.jetbrains.codeWithMe.certificate.SignatureVerifier;
import com.jetbrains.codeWithMe.certificate.FeatureFlags;
import com.jetbrains.codeWithMe.certificate.InviteLink;
import com.jetbrains.codeWithMe.certificate.PkixPathBuilder;

import java.io.InputStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import kotlin.collections.CollectionsKt;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.encoders.Base64;

/**
 * The members that callers reach reflectively, each named by an id (the caller's class key comes along;
 * the ids are unique, so the id alone picks the member). Each is looked up once, made accessible and kept.
 */
public final class ReflectionHandles {
  /**
   * A deferred lookup, so a member that cannot be found only fails when its id is first resolved,
   * not when the class loads.
   */
  private interface Lookup {
    Member find() throws ReflectiveOperationException;
  }

  /**
   * Filled only by the static initializer and read-only after that. Class initialisation makes
   * those writes visible to every thread that later reads the map, so a plain HashMap is enough.
   */
  private static final Map<Long, Lookup> TABLE = new HashMap<>();
  /**
   * Members already found and made accessible, keyed by the same ids as TABLE. It is a
   * ConcurrentHashMap so threads can read and add entries without a lock.
   */
  private static final Map<Long, Member> resolved = new ConcurrentHashMap<>();

  static {
    // PkixPathBuilder.buildPath
    TABLE.put(-1011111657087674724L, () -> CertificateFactory.class.getMethod("getInstance", String.class));
    // getDeclaredField and getDeclaredMethod find private members of that exact class but not
    // inherited ones. getMethod finds public members, inherited ones included.
    TABLE.put(-588184254945027208L, () -> PkixPathBuilder.class.getDeclaredField("crl"));
    TABLE.put(-1011577539943069131L, () -> CertificateFactory.class.getMethod("generateCRLs", InputStream.class));
    TABLE.put(-1011547741852546586L, () -> CertificateFactory.class.getMethod("generateCertificate", InputStream.class));
    TABLE.put(-588123627753945105L, () -> PkixPathBuilder.class.getDeclaredField("trustedCertificates"));
    TABLE.put(-1011451943250869517L, () -> X509CertSelector.class.getMethod("setCertificate", X509Certificate.class));
    TABLE.put(-1011351006016057062L, () -> PKIXParameters.class.getMethod("setRevocationEnabled", boolean.class));
    TABLE.put(-1011889301434806359L, () -> X509Certificate.class.getMethod("getNotBefore"));
    TABLE.put(-1011765089390054636L, () -> PKIXParameters.class.getMethod("setDate", Date.class));
    TABLE.put(-1074243832381686835L, () -> X509Certificate.class.getMethod("getNotAfter"));
    TABLE.put(-588038254101987896L, () -> PkixPathBuilder.class.getDeclaredField("provider"));
    TABLE.put(-1011745769308302874L, () -> PKIXParameters.class.getMethod("addCertStore", CertStore.class));
    TABLE.put(-1011681707394935868L, () -> CertPathBuilder.class.getMethod("build", CertPathParameters.class));
    TABLE.put(-1012156371880446975L, () -> CertPathBuilderResult.class.getMethod("getCertPath"));
    TABLE.put(-1012051054597440641L, () -> CertPathValidator.class.getMethod("validate", CertPath.class, CertPathParameters.class));
    TABLE.put(-588515596206632067L, () -> PkixPathBuilder.class.getDeclaredField("requireCommonName"));
    TABLE.put(-1012014869045923222L, () -> CertPath.class.getMethod("getCertificates"));
    TABLE.put(-1074614870876762099L, () -> X509Certificate.class.getMethod("getKeyUsage"));
    TABLE.put(-1074597921103270684L, () -> X509Certificate.class.getMethod("getBasicConstraints"));
    TABLE.put(-1041304924364907982L, () -> X509Certificate.class.getMethod("getSubjectX500Principal"));
    TABLE.put(-1074489100872394726L, () -> ASN1Primitive.class.getMethod("fromByteArray", byte[].class));
    TABLE.put(-1041651388266602137L, () -> X500Name.class.getMethod("getInstance", Object.class));
    TABLE.put(-1074459107764361213L, () -> X500Name.class.getMethod("getRDNs", ASN1ObjectIdentifier.class));
    TABLE.put(-1074937580048645603L, () -> RDN.class.getMethod("getTypesAndValues"));
    TABLE.put(-1074833978377035912L, () -> AttributeTypeAndValue.class.getMethod("getValue"));
    TABLE.put(-1074750883088205851L, () -> ASN1String.class.getMethod("getString"));
    TABLE.put(-1011909320254305216L, () -> CRL.class.getMethod("isRevoked", Certificate.class));
    // InviteLink: the static block's two codecs and the payload's field getters
    TABLE.put(-6666685071929440470L, () -> PkixPathBuilder.class.getDeclaredMethod("primaryCodec"));
    // Both codec ids look up methods of PkixPathBuilder. The ids under decodeLinkPayload instead
    // look up InviteLink fields with the same two names.
    TABLE.put(-6666595959419652318L, () -> PkixPathBuilder.class.getDeclaredMethod("secondaryCodec"));
    TABLE.put(-293811368704491957L, () -> InviteLink.class.getDeclaredMethod("getVersion"));
    TABLE.put(-602396579197970721L, () -> CollectionsKt.class.getMethod("toCollection", Iterable.class, Collection.class));
    // Several field names appear under more than one id, such as hostGetter here and again for
    // getNames, and expiryGetter and sectionGetter in the block below. Each id gets its own cache
    // entry, though both resolve to an equal Field.
    TABLE.put(-4775158637554011436L, () -> linkField("tokenGetter"));
    TABLE.put(-7323723664992008668L, () -> linkField("hostGetter"));
    TABLE.put(-3673168522015206286L, () -> linkField("titleGetter"));
    TABLE.put(528078531623187495L, () -> linkField("urlGetter"));
    TABLE.put(9131576997502126295L, () -> linkField("userGetter"));
    TABLE.put(-8118066576026463311L, () -> linkField("enabledGetter"));
    TABLE.put(-9191546058018896694L, () -> linkField("activeGetter"));
    TABLE.put(-482626521417663748L, () -> linkField("statusGetter"));
    TABLE.put(8544158994971719704L, () -> linkField("labelGetter"));
    TABLE.put(7543421698156646924L, () -> linkField("countGetter"));
    // getNames: the entries, each entry's host, the hosts that are there
    TABLE.put(-3375623814846794512L, () -> linkField("entriesGetter"));
    // A second id for hostGetter. Resolving it does not reuse the entry made for the first id,
    // because the cache is keyed by id.
    TABLE.put(-3375708262532792448L, () -> linkField("hostGetter"));
    TABLE.put(-3375463238416580844L, () -> InviteLink.class.getDeclaredMethod("transform", Iterable.class, Function.class));
    TABLE.put(-3375544443862373700L, () -> InviteLink.class.getDeclaredMethod("filter", Iterable.class, Predicate.class));
    TABLE.put(2506651303295669534L, () -> linkField("dateGetter"));
    TABLE.put(5519882577780492135L, () -> linkField("expiryGetter"));
    TABLE.put(-2831489901265320555L, () -> linkField("flagGetter"));
    TABLE.put(5138842973053602989L, () -> linkField("expiryGetter"));
    TABLE.put(4298520034603934626L, () -> linkField("sectionGetter"));
    TABLE.put(4298594987888190162L, () -> linkField("typeGetter"));
    TABLE.put(8375400032292826174L, () -> linkField("sectionGetter"));
    TABLE.put(8375512478712348295L, () -> linkField("labelGetter"));
    TABLE.put(5968535777629229550L, () -> linkField("pathGetter"));
    TABLE.put(5969275580801469138L, () -> linkField("sectionGetter"));
    // findEntry: the entries, and the entry's code that the name is matched with
    TABLE.put(5962905113961215767L, () -> linkField("entriesGetter"));
    TABLE.put(5962780912143842407L, () -> linkField("keyGetter"));
    // decodeLinkPayload: the codec (ignoreSignature picks the second), Base64, the path, the signature check
    TABLE.put(-8048243049850435756L, () -> linkField("secondaryCodec"));
    TABLE.put(-8048291036062568833L, () -> linkField("primaryCodec"));
    TABLE.put(-8048689304181123200L, () -> Base64.class.getMethod("decode", String.class));
    // buildPath is public, so getMethod finds it even though the other PkixPathBuilder members
    // here use getDeclared lookups.
    TABLE.put(-7929809347668035643L, () -> PkixPathBuilder.class.getMethod("buildPath", byte[].class, Collection.class, boolean.class));
    TABLE.put(-7930140723999556538L, () -> FeatureFlags.class.getMethod("getCertificate"));
    TABLE.put(-8054521872771275451L, () -> Certificate.class.getMethod("getPublicKey"));
    TABLE.put(-8048710696036879589L, () -> SignatureVerifier.class.getMethod("initVerify", PublicKey.class));
    TABLE.put(-8048496994540348578L, () -> SignatureVerifier.class.getMethod("update", byte[].class, int.class, int.class));
    TABLE.put(-8048577491027070934L, () -> SignatureVerifier.class.getMethod("verify", byte[].class));
    // entryListExtractor: the array's items as objects, the ones that are there
    TABLE.put(-3259549716300350224L, () -> InviteLink.class.getDeclaredMethod("transform", Iterable.class, Function.class));
    TABLE.put(-3259591373628561064L, () -> InviteLink.class.getDeclaredMethod("filter", Iterable.class, Predicate.class));
    // WireEntryRegistry: the current time in milliseconds
    TABLE.put(1433041474528665417L, () -> System.class.getMethod("currentTimeMillis"));
    // Two ids for the same System.currentTimeMillis method, each cached separately.
    TABLE.put(-7413636942981278281L, () -> System.class.getMethod("currentTimeMillis"));
  }

  private ReflectionHandles() {
  }

  /**
   * Java varargs pass an existing Object[] straight through, so a caller that hands in an array
   * gets that same array back.
   */
  public static Object[] args(Object... values) {
    return values;
  }

  /**
   * Allocates a new zero-length array on each call.
   */
  public static Object[] noArgs() {
    return new Object[0];
  }

  /**
   * Only id reaches resolve; key plays no part in which member is returned. If the id names a
   * field, the cast throws ClassCastException.
   */
  public static Method method(long id, long key) throws ReflectiveOperationException {
    return (Method) resolve(id);
  }

  public static Field field(long id, long key) throws ReflectiveOperationException {
    return (Field) resolve(id);
  }

  /**
   * Check-then-act without a lock. Two threads that miss the same id can both run the lookup, and
   * the later put replaces the earlier one with an equal member.
   */
  private static Member resolve(long id) throws ReflectiveOperationException {
    Member member = resolved.get(id);
    if (member == null) {
      Lookup lookup = TABLE.get(id);
      if (lookup == null) {
        // An unknown id always fails with NoSuchMethodException, even when the caller came through
        // field(), because resolve cannot tell which kind was wanted.
        throw new NoSuchMethodException("no reflective handle with id " + id);
      }
      // Any exception from the lookup propagates before anything is cached, so a later call with
      // the same id tries the lookup again.
      member = lookup.find();
      ((AccessibleObject) member).setAccessible(true);
      resolved.put(id, member);
    }
    return member;
  }

  /**
   * Searches only fields declared directly on InviteLink and throws NoSuchFieldException when the
   * name is absent.
   */
  private static Field linkField(String name) throws NoSuchFieldException {
    return InviteLink.class.getDeclaredField(name);
  }
}
