/*
 * Checks that InviteLink refuses links it cannot verify: a well-shaped link whose certificate
 * comes from a test-only CA, links with a missing or an extra part, and a link whose payload
 * differs from what was signed. It also drives SignatureVerifier directly against the same
 * signature. The test checks that matchLink returns null for every one of these links.
 */
package com.jetbrains.codeWithMe.certificate

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.security.Signature
import java.security.cert.CertPathBuilderException
import java.util.Base64
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class InviteLinkTest {
  // a CA of the test's own: the roots shipped with the main code do not trust it
  private val signer = issue("signer", issue("Test Root", null, ca = true), ca = false, keys = keyPair("RSA"))
  private val payload = "{}".toByteArray()
  private val changed = "{\"a\":1}".toByteArray()

  private fun sign(data: ByteArray) = Signature.getInstance("SHA256withRSA").run { initSign(signer.key); update(data); sign() }
  private fun b64(data: ByteArray) = Base64.getEncoder().encodeToString(data)
  /**
   * Four parts joined by '-': "1", the given data, a signature that is always over payload and
   * never over data, and the signer certificate. So link(changed) carries a payload that its
   * signature does not cover.
   */
  private fun link(data: ByteArray) = listOf("1", b64(data), b64(sign(payload)), b64(signer.cert.encoded)).joinToString("-")

  @Test
  fun `a link whose certificate the shipped roots do not trust is refused`() {
    // The cause being a CertPathBuilderException shows the refusal comes from path building,
    // because the test root is not among the trusted ones.
    assertIs<CertPathBuilderException>(assertThrows<LinkException> { InviteLink(link(payload)) }.cause)
  }

  @Test
  fun `links of another shape or with a changed payload are refused`() {
    val good = link(payload)
    // Traced: the first drops the certificate part, leaving three parts; the second adds a fifth
    // part; the third carries the changed payload.
    val others = listOf(good.substringBeforeLast('-'), "$good-1", link(changed))
    for (other in others) assertThrows<LinkException> { InviteLink(other) }

    // the signature check the link drives: the signed payload verifies, a changed one does not
    fun verifies(data: ByteArray) = SignatureVerifier().run { initVerify(signer.cert.publicKey); update(data, 0, data.size); verify(sign(payload)) }
    assertTrue(verifies(payload))
    assertFalse(verifies(changed))

    for (other in others + good) assertNull(InviteLink.matchLink(other, listOf("localhost")))
  }
}
