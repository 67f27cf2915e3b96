/*
 * Opens a TCP connection to an address. It returns the transport info only once the connection is
 * up. The connect starts without blocking, the channel is switched back to blocking mode, and the
 * result is built by socketTransportInfo and gated by awaitConnected.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.platform.split.connection.lifecycle.Transport
import com.intellij.platform.split.connection.lifecycle.TransportInfo
import com.intellij.platform.split.connection.lifecycle.awaitConnected
import com.intellij.platform.split.connection.lifecycle.transportInfoOf
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetSocketAddress
import java.nio.channels.SocketChannel

/** A TCP connection to [address]. */
internal class SocketTransport(private val address: InetSocketAddress) : Transport {
  override val name: String = "socket $address"

  override suspend fun connect(lifetime: LifetimeDefinition): TransportInfo? {
    // begun without blocking, finished by the connection watch
    val channel = SocketChannel.open().apply {
      configureBlocking(false)
      connect(address)
      // Later reads and writes on the channel block, even though the connect may still be pending.
      configureBlocking(true)
    }
    // If awaitConnected returns false, takeIf turns the info into null for the caller.
    return socketTransportInfo(lifetime, address.toString(), channel).takeIf { awaitConnected(lifetime, it.connection()) }
  }
}

/** The transport over a socket channel, connected or still connecting. */
internal fun socketTransportInfo(lifetime: Lifetime, id: String, channel: SocketChannel): TransportInfo =
  transportInfoOf(lifetime, SocketConnection(lifetime, id, channel))
