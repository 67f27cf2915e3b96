/*
 * Checks PkixPathBuilder over one root certificate made in memory. A leaf of that root yields
 * itself and a one-certificate path. A stranger leaf, out-of-date leaves, a revoked leaf and, with
 * requireName, a path through an intermediate all raise LinkException. Only the untrusted case has
 * a cause, a CertPathBuilderException; the others have none.
 */
package com.jetbrains.codeWithMe.certificate

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.security.cert.CertPathBuilderException
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

class PkixPathBuilderTest {
  /**
   * The root is valid from 30 days back to 30 days ahead, so every leaf's validity range here
   * falls inside it.
   */
  private val ca = issue("Test Root", null, ca = true, from = days(-30), to = days(30))
  private val leaf = issue("client", ca, ca = false)

  /**
   * By default the builder gets an empty CRL and requireName is false.
   */
  private fun over(root: Issued, crl: ByteArray = ByteArray(0), requireName: Boolean = false) =
    PkixPathBuilder(listOf(root.cert.encoded), crl, requireName)

  private fun refused(path: () -> Any): LinkException = assertThrows<LinkException> { path() }

  @Test
  fun `a leaf of the trusted CA builds and validates`() {
    val result = over(ca).buildPath(leaf.cert.encoded, emptySet(), true)
    assertEquals(leaf.cert, result.certificate)
    assertEquals(listOf(leaf.cert), result.certPath.certificates)
  }

  @Test
  fun `untrusted, out of date, revoked and unnamed paths fail`() {
    val stranger = issue("client", issue("Other Root", null, ca = true), ca = false)
    assertIs<CertPathBuilderException>(refused { over(ca).buildPath(stranger.cert.encoded, emptySet(), true) }.cause)

    val expired = issue("expired", ca, ca = false, from = days(-10), to = days(-5))
    val early = issue("early", ca, ca = false, from = days(5), to = days(10))
    for (out in listOf(expired, early)) {
      assertNull(refused { over(ca).buildPath(out.cert.encoded, emptySet(), true) }.cause)
      // With the last argument false the same out-of-date leaf is accepted, so the date check
      // depends on that flag.
      assertEquals(out.cert, over(ca).buildPath(out.cert.encoded, emptySet(), false).certificate)
    }

    // A CRL from the root that lists the leaf's serial makes the otherwise valid leaf fail.
    assertNull(refused { over(ca, revocationList(ca, leaf)).buildPath(leaf.cert.encoded, emptySet(), true) }.cause)

    val intermediate = issue("Some Intermediate CA", ca, ca = true)
    val below = issue("client", intermediate, ca = false)
    val chain = listOf(intermediate.cert.encoded)
    // Passing the intermediate as a chain gives two certificates, leaf and intermediate; the
    // trusted root is not counted in the path.
    assertEquals(2, over(ca).buildPath(below.cert.encoded, chain, true).certPath.certificates.size)
    // The same chain fails when requireName is true.
    assertNull(refused { over(ca, requireName = true).buildPath(below.cert.encoded, chain, true) }.cause)
  }
}
