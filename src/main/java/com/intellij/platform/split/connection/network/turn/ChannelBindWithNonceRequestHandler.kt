/*
 * Handles a channel-bind response the same way as ChannelBindRequestHandler, for one fixed channel
 * number and peer.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.data.ChannelState
import org.ice4j.TransportAddress
import org.ice4j.message.Message

internal class ChannelBindWithNonceRequestHandler(
  private val client: TurnClient,
  private val channelNumber: Char,
  private val peerAddress: TransportAddress,
) : suspend (Message) -> Message {
  override suspend fun invoke(message: Message): Message {
    // The client's entry for this channel is set active and its lifetime restarted from now.
    val channelInfo = client.getOrPutChannelInfo(channelNumber, peerAddress)
    channelInfo.state.set(ChannelState.ACTIVE)
    channelInfo.updateChannelLifetimeFromNow()
    // The message is not changed.
    return message
  }
}
