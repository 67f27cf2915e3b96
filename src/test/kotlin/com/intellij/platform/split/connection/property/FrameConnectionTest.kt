/*
 * Exercises FrameConnection's queued delivery between a client end and a server end that share one
 * LifetimeDefinition. Every socket-based test first calls connect. It opens a loopback socket
 * pair, wraps both ends as transports, waits until both report connected, attaches them and runs
 * sendMessage on each side. The tests expect sent bytes to stay counted by getPendingBytes until
 * the peer confirms them. They also expect offerFrame to accept a frame only when its sequence is
 * above every sequence accepted before. Terminating the lifetime after each test tears down both
 * connections and their transports.
 */
package com.intellij.platform.split.connection.property

import com.intellij.platform.split.connection.lifecycle.TransportInfo
import com.intellij.platform.split.connection.lifecycle.awaitConnected
import com.intellij.platform.split.connection.property.frames.queued.AckFrame
import com.intellij.platform.split.connection.property.frames.queued.DataFrame
import com.intellij.platform.split.connection.socket.socketTransportInfo
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.*
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import kotlin.test.*

class FrameConnectionTest {
  private val lifetime = LifetimeDefinition()
  private val client = FrameConnection(lifetime, "client", false)
  private val server = FrameConnection(lifetime, "server", true)

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
  }

  /** Both ends of one loopback socket as transports, joined to the two connections, retry frames exchanged. */
  private suspend fun connect(): Pair<TransportInfo, TransportInfo> {
    // Port 0 lets the system choose a free port, and only the loopback interface is bound.
    val listener = ServerSocketChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
    // The client end connects to the listener's address and the server end is accepted from it;
    // use then closes the listener, which leaves both connected ends open.
    val ends = listener.use { SocketChannel.open(it.localAddress) to it.accept() }
    val pair = socketTransportInfo(lifetime, "c", ends.first) to socketTransportInfo(lifetime, "s", ends.second)
    // Both results must be true, so a transport that never connects fails the test here rather
    // than at a later receive.
    assertTrue(awaitConnected(lifetime, pair.first.connection()) && awaitConnected(lifetime, pair.second.connection()))
    client.setTransport(pair.first)
    server.setTransport(pair.second)
    // coroutineScope returns only after both sendMessage calls finish. They run concurrently on
    // the IO dispatcher, so neither side must finish its exchange before the other starts.
    coroutineScope {
      launch(Dispatchers.IO) { client.sendMessage(pair.first) }
      launch(Dispatchers.IO) { server.sendMessage(pair.second) }
    }
    return pair
  }

  // Caps each receive at 5 seconds, so a frame that never arrives fails the test instead of
  // hanging it.
  private suspend fun FrameConnection.receiveData() = withTimeout(5000) { receiveFrame() }

  // Polls every 10 ms until the pending count equals bytes exactly, failing after 5 seconds.
  private suspend fun awaitPending(connection: FrameConnection, bytes: Long) = withTimeout(5000) {
    while (connection.getPendingBytes() != bytes) delay(10)
  }

  @Test
  fun `bytes arrive in order, are accepted once and leave the queue when acknowledged`() = runBlocking {
    connect()
    // The three payloads are 1, 2 and 3 bytes long, so 6 bytes stay pending until the server
    // acknowledges them.
    listOf("a", "bb", "ccc").forEach { client.sendBytes(it.toByteArray()) }
    awaitPending(client, 6)
    val received = List(3) { server.receiveData() }
    assertEquals(listOf("a", "bb", "ccc"), received.map { String(it.bytes) })
    assertTrue(received.all { server.offerFrame(it) })
    // The last frame was just accepted, so its sequence is no longer above the highest accepted
    // one and the second offer is refused.
    assertFalse(server.offerFrame(received.last()))
    // Per the final check, the server's own send carries what the client needs to drop its
    // acknowledged frames, bringing pending from 6 to 0.
    server.sendBytes("ok".toByteArray())
    assertTrue(client.offerFrame(client.receiveData()))
    awaitPending(client, 0)
  }

  @Test
  fun `a repeated or older frame is refused`() {
    // No transport is needed: offerFrame only compares sequences. Accepting 1 then 3 means 2 is
    // older and 3 is a repeat.
    assertTrue(server.offerFrame(AckFrame(1, 0, byteArrayOf(1))))
    assertTrue(server.offerFrame(AckFrame(3, 0, byteArrayOf(3))))
    assertFalse(server.offerFrame(AckFrame(2, 0, byteArrayOf(2))))
    assertFalse(server.offerFrame(AckFrame(3, 0, byteArrayOf(3))))
  }

  @Test
  fun `after a new transport only the frames the peer has not confirmed are resent`() = runBlocking {
    connect()
    client.sendBytes("1".toByteArray())
    client.sendBytes("2".toByteArray())
    repeat(2) { assertTrue(server.offerFrame(server.receiveData())) }
    client.disconnect()
    server.disconnect()
    client.sendBytes("3".toByteArray())
    // While disconnected, "3" is only queued, so the three 1-byte frames make 3 pending bytes.
    awaitPending(client, 3)
    // The exchange in connect tells the client that frames 1 and 2 were accepted. Only sequence 3
    // is then resent, and pending drops from 3 to 1.
    connect()
    val resent: DataFrame = server.receiveData()
    assertEquals(3, resent.sequence())
    assertEquals("3", String(resent.bytes))
    assertEquals(1, client.getPendingBytes())
  }

  @Test
  fun `disconnect clears the transports so a send has none`() = runBlocking {
    connect()
    client.disconnect()
    assertFailsWith<IllegalStateException> { client.sendFrame(AckFrame(0, 1)) }
    assertFailsWith<IllegalStateException> { client.receiveFrame() }
    // Returning Unit gives runBlocking a Unit result instead of the exception that assertFailsWith
    // returns.
    Unit
  }
}
