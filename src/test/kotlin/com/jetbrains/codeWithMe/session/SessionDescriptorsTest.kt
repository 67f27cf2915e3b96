/*
 * Checks that session descriptor types survive a kotlinx.serialization JSON round trip. Each value
 * is encoded and decoded with the same serializer, and the result must equal the original. Several
 * values go through serializers of holder objects, UserSerializers, SessionSerializers and
 * ClientSerializers, rather than their own class's serializer.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import java.net.URI
import kotlin.test.assertEquals

class SessionDescriptorsTest {
  /**
   * The check relies on the decoded value's equals matching the original.
   */
  private fun <T> roundTrip(serializer: KSerializer<T>, value: T) =
    assertEquals(value, Json.decodeFromString(serializer, Json.encodeToString(serializer, value)))

  /**
   * The suppression lets the test use declarations deprecated at error level, which would
   * otherwise fail to compile.
   */
  @Suppress("DEPRECATION_ERROR")
  @Test
  fun `descriptors go to JSON and back through their holders`() {
    val build = Build("241.1", "https://example.org/b")
    roundTrip(SessionConfig.serializer(), SessionConfig(
      name = "s", projectPath = "/p", transport = TransportKind.QUIC, clientEndpoint = Endpoint("127.0.0.1", 1),
      serverEndpoint = Endpoint("localhost", 2), relays = listOf(Endpoint("r", 3)), capabilities = setOf(Capability("c")),
      properties = mapOf("k" to "v")))
    val config2 = SessionConfig2(name = "n", primaryUri = URI("tcp://h:1/a?b=c"), secondaryUri = URI("quic://h:2"),
                                 proxy = ProxyConfig(Endpoint("p", 8080)), capabilities = setOf(Capability("x")),
                                 items = listOf(Item("i", "u")), options = SessionOptions(mapOf("a" to "b")))
    roundTrip(UserSerializers.serializer(), config2)
    assertEquals("quic://h:2", Json.encodeToString(UserSerializers.serializer(), config2).substringAfter("\"secondaryUri\":\"").substringBefore('"'))
    roundTrip(DistributionInfo.serializer(), DistributionInfo(
      key = "k", version = "1", clientBuild = build, clientUrl = "c", compatibleClientUrl = "cc", clientHash = null,
      compatibleJreUrl = "j", jreInfo = JreInfo("17", build), modules = listOf(build), plugins = PluginInfo(listOf("p")),
      tags = setOf(Capability("t"))))
    roundTrip(SessionSerializers.serializer(), ProductDescriptor(
      name = "n", vendor = "v", url = "u", checksum = "c", signature = null, features = setOf(Capability("f")), mirrors = listOf(Item("m"))))
    // Only the key is given by position; token and nonce are given by name.
    roundTrip(ClientSerializers.serializer(), SessionInfo("key", token = "t", nonce = "n"))
  }
}
