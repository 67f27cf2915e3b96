/*
 * Opens a new UDP socket and QUIC client stream under the given lifetime on each connect call, and
 * returns the transport only once the stream is connected.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.lifecycle.Transport
import com.intellij.platform.split.connection.lifecycle.TransportInfo
import com.intellij.platform.split.connection.lifecycle.awaitConnected
import com.intellij.platform.split.connection.lifecycle.transportInfoOf
import com.intellij.platform.split.connection.network.UdpSocketWrapper
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetSocketAddress
import java.time.Duration

/** A QUIC stream to [peer] from a UDP socket of its own. */
internal class QuicTransport(
  private val peer: InetSocketAddress,
  private val hostName: String = peer.hostString,
) : Transport {
  override val name: String = "quic $peer"

  override suspend fun connect(lifetime: LifetimeDefinition): TransportInfo? {
    // Binds to the loopback address when the peer is on loopback, otherwise to the wildcard
    // address; port 0 lets the system choose.
    val socket = UdpSocketWrapper(lifetime, InetSocketAddress(peer.address.takeIf { it.isLoopbackAddress }, 0))
    val transport = QuicClientStreamTransport(lifetime, socket, peer, hostName, Duration.ofSeconds(30))
    // The frame pump is advised before waiting, so it starts on the connected status; any other
    // settled status yields null.
    return transportInfoOf(lifetime, transport).takeIf { awaitConnected(lifetime, transport) }
  }
}
