/*
 * Carries datagrams between local code and TURN peers through the channels of the client's
 * allocation. Outgoing data is wrapped in ChannelData for the active channel bound to the
 * destination, then passed to the client to send to the server. Incoming data is matched by
 * channel number to its peer. It then goes to the handler registered for that peer's address, or
 * else it fires to the remaining-packet subscribers. Nothing here adds channels, so entries in
 * peersByChannel come from outside this class.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.data.ChannelInfo
import com.intellij.platform.split.connection.network.turn.data.ChannelState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.ice4j.message.ChannelData

/** The relayed side of a [TurnClient]: datagrams to and from the peers bound to channels, as ChannelData. */
class TurnRelayedSocket internal constructor(private val client: TurnClient) : IDatagramSocketWrapper {
  /**
   * Keyed by channel number, so send finds a peer's channel by scanning all the values.
   */
  val peersByChannel = ConcurrentHashMap<Char, ChannelInfo>()
  /**
   * Holds one handler per address; a later advise for the same address replaces the earlier
   * handler.
   */
  private val addressHandlers = ConcurrentHashMap<InetSocketAddress, (ByteArray) -> Unit>()
  private val remainingPackets = Signal<Pair<InetSocketAddress, ByteArray>>()

  override val localAddress: InetSocketAddress? get() = client.activeAllocationOrNull?.relayedAddress

  override fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    // Removal passes the handler, so ending an older lifetime leaves a newer handler for the same
    // address in place.
    lifetime.bracketIfAlive({ addressHandlers[address] = handler }, { addressHandlers.remove(address, handler) })
  }

  override fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    remainingPackets.advise(lifetime) { (address, data) -> handler(address, data) }
  }

  override fun send(data: ByteArray, address: InetSocketAddress) {
    // Only ACTIVE channels count; an UNBOUND entry for the address is skipped.
    val channel = peersByChannel.values.firstOrNull { it.peerAddress == address && it.state.value == ChannelState.ACTIVE }
    if (channel == null) {
      TurnClient.logger.warn("No channel is bound to $address; datagram dropped")
      return
    }
    client.sendToServer(ChannelData().also { it.channelNumber = channel.channelNumber; it.data = data }.encode())
  }

  internal fun receive(channelNumber: Char, data: ByteArray) {
    // Data on a channel number with no entry is dropped without a log line.
    val peer = peersByChannel[channelNumber]?.peerAddress ?: return
    // invoke yields Unit, so the fire runs only when no handler exists for the peer.
    addressHandlers[peer]?.invoke(data) ?: remainingPackets.fire(peer to data)
  }
}
