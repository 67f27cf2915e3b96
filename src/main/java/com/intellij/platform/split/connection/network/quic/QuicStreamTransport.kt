package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.split.connection.property.ObservableProperty
import com.intellij.platform.split.connection.socket.Connection
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedChannelException
import java.util.concurrent.BlockingDeque
import java.util.concurrent.TimeUnit

internal val logger: Logger = logger<QuicStreamTransport>()

/**
 * A QUIC stream as a [Connection]: the transport's thread sends what is put on [toSendQueue] and puts what it
 * receives on [receivedQueue]; [wakeupQueue] wakes that thread. [byteChannel] reads and writes over those queues.
 */
abstract class QuicStreamTransport : Connection {
  abstract val receivedQueue: BlockingDeque<ByteArray>
  abstract val toSendQueue: BlockingDeque<ByteArray>
  abstract val wakeupQueue: BlockingDeque<Boolean>

  override val byteChannel: ByteChannel = object : ByteChannel {
    @Volatile
    private var open = true
    private var leftover: ByteBuffer? = null

    override fun isOpen(): Boolean = open

    override fun close() {
      open = false
    }

    override fun write(src: ByteBuffer): Int {
      if (!open || !ObservableProperty.isOpen(connected)) throw ClosedChannelException()
      val bytes = ByteArray(src.remaining()).also { src.get(it) }
      toSendQueue.add(bytes)
      wakeupQueue.add(true)
      return bytes.size
    }

    /** Blocks until bytes are received; -1 once the channel or the connection is closed and all is read. */
    override fun read(dst: ByteBuffer): Int {
      if (!dst.hasRemaining()) return 0
      var chunk = leftover
      while (chunk == null || !chunk.hasRemaining()) {
        val closed = !open || !ObservableProperty.isOpen(connected)
        chunk = receivedQueue.poll(50, TimeUnit.MILLISECONDS)?.let { ByteBuffer.wrap(it) }
        if (chunk == null && closed) return -1
      }
      val count = minOf(dst.remaining(), chunk.remaining())
      dst.put(chunk.slice().limit(count))
      chunk.position(chunk.position() + count)
      leftover = chunk
      return count
    }
  }
}
