/*
 * Pairs a byte channel with two unbounded queues, one for frames and one for the errors that end
 * the connection. readFrameOf decodes one frame directly from the channel and blocks until the
 * frame is complete. sendFrameOf and sendConnectionCloseOf put a frame or an error into its queue.
 */
package com.intellij.platform.split.connection.queued

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.split.connection.property.frames.queued.Frame
import com.intellij.platform.split.connection.property.frames.queued.FrameSerializer
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import java.nio.channels.ByteChannel

/** An unlimited channel with its two ends. */
class QueueChannel<T> {
  /**
   * Unlimited capacity, so send suspends only if the channel is closed, never for lack of room.
   */
  private val channel = Channel<T>(Channel.UNLIMITED)

  fun sendChannel(): SendChannel<T> = channel
  fun receiveChannel(): ReceiveChannel<T> = channel
}

/** Frames read from a byte channel: [ConnectionCloser] pumps them into the frame channel, errors into [errorChannel]. */
internal class FrameConnection(val name: String, val channel: ByteChannel) {
  val frameChannel = QueueChannel<Frame>()
  val errorChannel = QueueChannel<Throwable>()

  companion object {
    val logger: Logger = logger<FrameConnection>()
  }
}

/**
 * Returns null at a clean end of stream; an end inside a frame throws EOFException.
 */
internal fun readFrameOf(connection: FrameConnection): Frame? = FrameSerializer.read(connection.channel)

internal suspend fun sendFrameOf(connection: FrameConnection, frame: Frame) = connection.frameChannel.sendChannel().send(frame)

internal suspend fun sendConnectionCloseOf(connection: FrameConnection, cause: Throwable) =
  connection.errorChannel.sendChannel().send(cause)

internal fun getFrameChannel(connection: FrameConnection): QueueChannel<Frame> = connection.frameChannel
