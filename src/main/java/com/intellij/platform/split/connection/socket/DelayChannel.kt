/*
 * Writes frames to a connection's byte channel, optionally sleeping for the set delay first, and
 * counts data bytes both ways. One IO coroutine drains the incoming frame channel for the life of
 * the lifetime. It completes ready with the first ReadyTransport and queues every AckFrame for
 * receive.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.platform.split.connection.property.ConnectedStatus
import com.intellij.platform.split.connection.property.frames.queued.AckFrame
import com.intellij.platform.split.connection.property.frames.queued.DataFrame
import com.intellij.platform.split.connection.property.frames.queued.Frame
import com.intellij.platform.split.connection.property.frames.queued.FrameSerializer
import com.intellij.platform.split.connection.property.frames.queued.ReadyTransport
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlin.time.Duration

/**
 * Frames over a connection, each sent after a one-way delay (zero unless set).
 * Of the frames received, the first [ReadyTransport] completes [ready]; data frames are handed to [receive].
 */
class DelayChannel(lifetime: Lifetime, private val connection: Connection, frames: ReceiveChannel<Frame>) {
  /**
   * Volatile because setDelay and send can run on different threads.
   */
  @Volatile
  private var delay: Duration = Duration.ZERO
  /**
   * Completing it again has no effect, so later ReadyTransport frames are dropped.
   */
  internal val ready = CompletableDeferred<Frame>()
  private val incoming = Channel<AckFrame>(Channel.UNLIMITED)

  /** The bytes of the data frames sent and received so far. */
  @Volatile
  var sentBytes: Long = 0
    private set
  @Volatile
  var receivedBytes: Long = 0
    private set

  init {
    // The loop ends when the frames channel closes or the lifetime cancels the coroutine.
    lifetime.launch(Dispatchers.IO) {
      try {
        for (frame in frames) {
          when (frame) {
            is ReadyTransport -> ready.complete(frame)
            is AckFrame -> {
              // A RetryFrame is an AckFrame too, so it is queued here as well and adds zero bytes.
              receivedBytes += frame.size()
              incoming.send(frame)
            }
            else -> LOG.debug("${connection.name}: ignored $frame")
          }
        }
      }
      finally {
        // Closing lets receive throw once the queued frames are drained, instead of suspending
        // forever.
        incoming.close()
      }
    }
  }

  fun isConnected(): Boolean = connection.connected.value == ConnectedStatus

  fun send(frame: Frame) {
    // The sleep comes before the lock, so concurrent senders wait in parallel and queue up only
    // for the write.
    if (delay.isPositive()) Thread.sleep(delay.inWholeMilliseconds)
    // Keeps one frame's bytes from interleaving with another's and guards the update of sentBytes.
    synchronized(this) {
      FrameSerializer.write(connection.byteChannel, frame)
      if (frame is DataFrame) sentBytes += frame.size()
    }
  }

  suspend fun receive(): AckFrame = incoming.receive()

  fun setDelay(delay: Duration) {
    this.delay = delay
  }
}
