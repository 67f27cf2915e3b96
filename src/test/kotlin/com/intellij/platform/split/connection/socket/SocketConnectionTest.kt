/*
 * Drives SocketConnection's connected property through a real loopback connect. It moves from
 * ConnectingStatus to ConnectedStatus, to DisconnectedStatus when the channel closes, and to
 * ConnectionFailure when nothing listens. Ending the lifetime must close the channel. Each test
 * gets a fresh listener on a free loopback port, closed after the test together with the lifetime.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.platform.split.connection.property.*
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import kotlin.test.*

class SocketConnectionTest {
  private val lifetime = LifetimeDefinition()
  private val server = ServerSocketChannel.open().bind(InetSocketAddress("127.0.0.1", 0))

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    server.close()
  }

  /** A connect begun without blocking, then finished by the connection watch. */
  private fun connecting(address: InetSocketAddress) = SocketChannel.open().apply {
    // A non-blocking connect returns before the handshake finishes. Switching back to blocking
    // leaves the channel with a connect still pending, for SocketConnection to complete.
    configureBlocking(false)
    connect(address)
    configureBlocking(true)
  }

  @Test
  fun `connected once the connect finishes, disconnected once the channel closes`() {
    val channel = connecting(server.localAddress as InetSocketAddress)
    val connection = SocketConnection(lifetime, "1", channel)
    connection.connected.awaitValue(5000) { it == ConnectedStatus }
    // Accepting and closing the peer end, then closing the local channel, must move the state off
    // ConnectedStatus to DisconnectedStatus rather than a failure.
    server.accept().close()
    channel.close()
    assertEquals(DisconnectedStatus, connection.connected.awaitValue(5000) { it != ConnectedStatus })
  }

  @Test
  fun `a refused connect ends in ConnectionFailure`() {
    val address = server.localAddress as InetSocketAddress
    // With the listener closed before the connect begins, nothing accepts on that port, so the
    // pending connect is refused.
    server.close()
    val connection = SocketConnection(lifetime, "2", connecting(address))
    assertIs<ConnectionFailure>(connection.connected.awaitValue(5000) { it != ConnectingStatus })
  }

  @Test
  fun `ending the lifetime closes the channel`() {
    val channel = connecting(server.localAddress as InetSocketAddress)
    val connection = SocketConnection(lifetime, "3", channel)
    connection.connected.awaitValue(5000) { it == ConnectedStatus }
    lifetime.terminate()
    // No wait is used: the test expects the channel to be closed by the time terminate returns.
    assertFalse(channel.isOpen)
  }
}
