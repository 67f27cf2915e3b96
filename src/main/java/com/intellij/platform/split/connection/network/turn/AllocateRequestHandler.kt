/*
 * Activates the client's allocation from the given response message, then returns that same
 * message unchanged.
 */
package com.intellij.platform.split.connection.network.turn

import org.ice4j.message.Message

internal class AllocateRequestHandler(
  private val client: TurnClient,
) : suspend (Message) -> Message {
  override suspend fun invoke(message: Message): Message {
    client.activateAllocationFromSuccessResponse(message)
    return message
  }
}
