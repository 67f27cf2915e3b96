/*
 * Exercises WireEntryRegistry: entries registered under a ClientId, lookup, removal when an
 * entry's protocol lifetime ends, and disconnect stamps. It also covers expiry by timeout and
 * removal by memory use. Real transports come from SocketTransport connecting to a LoopbackPeer,
 * so disposal can be checked through the transport's byte channel closing. Every lifetime is
 * nested under one test lifetime, which is terminated together with the peer after each test.
 */
package com.intellij.platform.split.connection.registry

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.platform.split.connection.lifecycle.TransportInfo
import com.intellij.platform.split.connection.property.awaitValue
import com.intellij.platform.split.connection.socket.SocketTransport
import com.intellij.platform.split.host.LoopbackPeer
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.test.*

class WireEntryRegistryTest {
  private val lifetime = LifetimeDefinition()
  private val peer = LoopbackPeer()

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    peer.close()
  }

  // The !! makes the test fail at once if connect yields null.
  private fun transport(): TransportInfo = runBlocking { SocketTransport(peer.address).connect(lifetime.createNested())!! }

  // Every name field of the client comes from id, and each entry gets its own nested protocol
  // lifetime unless one is passed. Ending that lifetime therefore affects only that entry. A
  // second register under a taken id throws, as the third test expects.
  private fun WireEntryRegistry.add(id: String, info: TransportInfo? = null, protocol: LifetimeDefinition = lifetime.createNested()) =
    WireEntry(WireSession(WireClient(ClientId(id), id, "client $id", info), protocol)).also { register(ClientId(id), it) }

  @Test
  fun `a registered entry is found by its client id with the client's transport, and leaves when its protocol ends`() {
    val registry = WireEntryRegistry(lifetime, connectAutomatically = false)
    val info = transport()
    val protocol = lifetime.createNested()
    val entry = registry.add("a", info, protocol)
    assertSame(entry, registry.find(ClientId("a")))
    assertSame(info, registry.getChannel(ClientId("a")))
    // Removal needs no registry call; ending the entry's protocol lifetime is enough.
    protocol.terminate()
    assertFalse(ClientId("a") in registry)
  }

  @Test
  fun `an entry registered again under its id stays when the disconnected entry's protocol ends`() {
    val registry = WireEntryRegistry(lifetime, connectAutomatically = false)
    val old = registry.add("a")
    // The latch keeps the EDT busy until the same id is registered again. Any part of the old
    // entry's teardown that runs on the EDT must therefore wait until after that. The test expects
    // the old protocol to end while the new entry stays.
    val edtBusy = CountDownLatch(1)
    CoroutineScope(Dispatchers.EDT).launch { edtBusy.await() }
    registry.disconnect(ClientId("a"))
    val again = registry.add("a")
    edtBusy.countDown()
    awaitValue(value = { old.session.protocol.lifetime.isAlive }) { !it }
    assertSame(again, registry.find(ClientId("a")))
  }

  @Test
  fun `a second entry for an id, getEntry of an unknown id and verbose without a timeout throw`() {
    val registry = WireEntryRegistry(lifetime, connectAutomatically = false)
    val first = registry.add("a")
    assertFailsWith<IllegalStateException> { registry.add("a") }
    assertSame(first, registry.getEntry(ClientId("a")))
    assertFailsWith<IllegalStateException> { registry.getEntry(ClientId("b")) }
    // The test expects verbose = true without a timeout to throw from the constructor.
    assertFailsWith<IllegalStateException> { WireEntryRegistry(lifetime, connectAutomatically = false, verbose = true) }
  }

  @Test
  fun `a disconnected entry is disposed by expireAll once the timeout has passed, not before, and expire clears the stamp`() {
    // A 300 ms timeout decides when a disconnected entry may be expired.
    val registry = WireEntryRegistry(lifetime, connectAutomatically = false, timeout = Duration.ofMillis(300))
    val info = transport()
    val gone = registry.add("gone", info)
    val back = registry.add("back")
    registry.disconnectIfPresent(ClientId("gone"))
    registry.disconnectIfPresent(ClientId("back"))
    assertNotNull(gone.disconnectedAt)
    // expire clears back's disconnect stamp, so expireAll never counts it as disconnected.
    registry.expire(ClientId("back"))
    assertNull(back.disconnectedAt)
    // Called right away, before 300 ms have passed, expireAll removes nothing and both entries
    // remain.
    registry.expireAll()
    assertEquals(2, registry.size)
    // After 400 ms, more than the 300 ms timeout, only the stamped entry goes, and its transport's
    // byte channel closes.
    Thread.sleep(400)
    registry.expireAll()
    assertEquals(listOf(back), registry.getAll())
    awaitValue(value = { info.connection().byteChannel.isOpen }) { !it }
  }

  @Test
  fun `the periodic check disposes a disconnected entry whose memory use passes the limit`() {
    // With a check every 50 ms, usage is compared with the 1000 passed as maxIdleMillis. Only
    // "heavy" is both disconnected and above it. "light" is disconnected but at 10, and
    // "connected" is at 2000 but never disconnected.
    val registry = WireEntryRegistry(lifetime, interval = Duration.ofMillis(50), maxIdleMillis = 1000)
    val heavy = registry.add("heavy").apply { session.client.memoryUsage = 2000 }
    registry.add("light").session.client.memoryUsage = 10
    registry.add("connected").session.client.memoryUsage = 2000
    registry.disconnectIfPresent(ClientId("heavy"))
    registry.disconnectIfPresent(ClientId("light"))
    awaitValue(value = { ClientId("heavy") in registry }) { !it }
    assertEquals(setOf("light", "connected"), registry.getAll().map { it.session.client.name }.toSet())
    awaitValue(value = { heavy.session.protocol.lifetime.isAlive }) { !it }
  }
}
