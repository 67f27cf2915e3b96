/*
 * Updates the client's permissions for one fixed peer address when a create-permission response is
 * handled, then returns the message unchanged.
 */
package com.intellij.platform.split.connection.network.turn

import org.ice4j.TransportAddress
import org.ice4j.message.Message

internal class CreatePermissionRequestHandler(
  private val client: TurnClient,
  private val transportPeerAddress: TransportAddress,
) : suspend (Message) -> Message {
  override suspend fun invoke(message: Message): Message {
    client.updatePeerPermissions(transportPeerAddress)
    return message
  }
}
