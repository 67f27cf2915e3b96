package com.intellij.platform.split.connection.property.frames.queued

import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.ReadableByteChannel
import java.nio.channels.WritableByteChannel

sealed class Frame

/** Data sent by a frame connection: numbered by its sequence and carrying the sender's acknowledgement. */
open class DataFrame(private val sequence: Int, private val ack: Int, val bytes: ByteArray) : Frame() {
  fun sequence(): Int = sequence
  fun ackNumber(): Int = ack
  fun size(): Int = bytes.size
  override fun toString() = "${javaClass.simpleName}(sequence=$sequence, ack=$ack, size=${bytes.size})"
}

/**
 * A frame as received from the peer: its data with the acknowledgement it carries.
 * Sent on its own, it is written at once and never queued for resending.
 */
open class AckFrame(sequence: Int, ack: Int, bytes: ByteArray = ByteArray(0)) : DataFrame(sequence, ack, bytes)

/** Exchanged after a reconnect: the sequence of the last frame its sender has received. */
class RetryFrame(confirmed: Int) : AckFrame(0, confirmed) {
  fun confirmedNumber(): Int = ackNumber()
}

/** A control frame: the descriptor of a transport, sent to the peer when the transport is registered. */
class FrameWrapper(val descriptor: String) : Frame() {
  override fun toString() = "FrameWrapper($descriptor)"
}

/** The peer's answer to a transport's descriptor. */
class ReadyTransport(private val connected: Boolean) : Frame() {
  fun isConnected(): Boolean = connected
  override fun toString() = "ReadyTransport($connected)"
}

/**
 * Builds frames and holds their wire form: an int length, a kind byte, then the kind's fields.
 * Data frames are read back as [AckFrame]s.
 */
object FrameSerializer {
  private const val DATA: Byte = 0
  private const val RETRY: Byte = 1
  private const val WRAPPER: Byte = 2
  private const val READY: Byte = 3

  fun frameFor(descriptor: String): Frame = FrameWrapper(descriptor)

  fun create(counter: Int): Frame = RetryFrame(counter)

  fun write(channel: WritableByteChannel, frame: Frame) {
    val body = when (frame) {
      is RetryFrame -> ByteBuffer.allocate(5).put(RETRY).putInt(frame.confirmedNumber())
      is DataFrame -> ByteBuffer.allocate(9 + frame.size()).put(DATA).putInt(frame.sequence()).putInt(frame.ackNumber()).put(frame.bytes)
      is FrameWrapper -> frame.descriptor.toByteArray().let { ByteBuffer.allocate(1 + it.size).put(WRAPPER).put(it) }
      is ReadyTransport -> ByteBuffer.allocate(2).put(READY).put(if (frame.isConnected()) 1 else 0)
    }
    val buffer = ByteBuffer.allocate(4 + body.capacity()).putInt(body.capacity()).put(body.flip()).flip()
    while (buffer.hasRemaining()) channel.write(buffer)
  }

  /** Reads the next frame; null at the end of the stream. */
  fun read(channel: ReadableByteChannel): Frame? {
    val header = ByteBuffer.allocate(4)
    if (!readFully(channel, header)) return null
    val body = ByteBuffer.allocate(header.flip().getInt())
    if (!readFully(channel, body)) throw EOFException("Stream ended inside a frame")
    body.flip()
    return when (body.get()) {
      DATA -> AckFrame(body.getInt(), body.getInt(), ByteArray(body.remaining()).also { body.get(it) })
      RETRY -> RetryFrame(body.getInt())
      WRAPPER -> FrameWrapper(String(ByteArray(body.remaining()).also { body.get(it) }))
      READY -> ReadyTransport(body.get() == 1.toByte())
      else -> throw IOException("Unknown frame kind")
    }
  }

  private fun readFully(channel: ReadableByteChannel, buffer: ByteBuffer): Boolean {
    while (buffer.hasRemaining()) {
      if (channel.read(buffer) < 0) {
        if (buffer.position() == 0) return false
        throw EOFException("Stream ended inside a frame")
      }
    }
    return true
  }
}
