/*
 * Feeds serialized frames through a pipe-backed ByteChannel into a FrameConnection and lets
 * ConnectionCloser pump them. The pump runs until the stream ends or a read fails. The pump helper
 * waits for that inside runBlocking, then drains the connection's frame channel, so the list holds
 * every frame handed on. The tests then check what was closed and which read errors reach the
 * error channel.
 */
package com.intellij.platform.split.connection.queued

import com.intellij.platform.split.connection.property.frames.queued.DataFrame
import com.intellij.platform.split.connection.property.frames.queued.Frame
import com.intellij.platform.split.connection.property.frames.queued.FrameSerializer
import com.intellij.platform.split.connection.property.frames.queued.FrameWrapper
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.Pipe
import kotlin.test.*

class ConnectionCloserTest {
  /** A byte channel over a pipe; reading fails with [failure] when it is set. */
  private class PipeChannel(private val failure: String? = null) : ByteChannel {
    /**
     * One pipe serves both directions: write goes into its sink and read comes from its source, so
     * a test can write frames that the pump later reads back.
     */
    val pipe: Pipe = Pipe.open()
    /**
     * When failure is set, every read throws an IOException with that message before the pipe is
     * touched.
     */
    override fun read(dst: ByteBuffer): Int = failure?.let { throw IOException(it) } ?: pipe.source().read(dst)
    override fun write(src: ByteBuffer): Int = pipe.sink().write(src)
    override fun isOpen() = pipe.source().isOpen
    /**
     * Closing only the source is what isOpen reports, so the first test can see the pump closed
     * the channel.
     */
    override fun close() = pipe.source().close()
  }

  private fun pump(channel: PipeChannel): Pair<FrameConnection, List<Frame>> = runBlocking {
    val connection = FrameConnection("test", channel)
    // close gets runBlocking's scope, so runBlocking does not return until the work it starts
    // there has ended. By then the frame channel is closed, which lets toList finish.
    ConnectionCloser(connection).close(this)
    connection to getFrameChannel(connection).receiveChannel().toList()
  }

  @Test
  fun `the pump hands on each frame until the end of stream, then closes everything`() {
    val channel = PipeChannel()
    FrameSerializer.write(channel, DataFrame(1, 0, byteArrayOf(7)))
    FrameSerializer.write(channel, FrameWrapper("d"))
    // Closing the sink makes the read after the two frames see end of stream.
    channel.pipe.sink().close()
    val (connection, frames) = pump(channel)
    assertEquals(listOf("AckFrame(sequence=1, ack=0, size=1)", "FrameWrapper(d)"), frames.map { it.toString() })
    assertFalse(channel.isOpen)
    assertTrue(connection.errorChannel.sendChannel().isClosedForSend)
  }

  @Test
  fun `an error without the marker goes to the error channel, one with it does not`() = runBlocking {
    val (failed, _) = pump(PipeChannel("broken pipe"))
    // A plain read error is reported once, with the IOException's message unchanged.
    assertEquals("broken pipe", failed.errorChannel.receiveChannel().toList().single().message)
    val (reset, _) = pump(PipeChannel("Connection reset by peer"))
    // A read failing with "Connection reset by peer" is treated as an ordinary end, and nothing is
    // reported.
    assertEquals(emptyList(), reset.errorChannel.receiveChannel().toList())
  }
}
