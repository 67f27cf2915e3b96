// Stand-in for the host's other side of a connection: a TCP peer on loopback that answers each transport
// descriptor with a ready frame, answers a retry frame with the count of frames it took, and echoes each new data
// frame back with its acknowledgement.
package com.intellij.platform.split.host

import com.intellij.platform.split.connection.property.frames.queued.DataFrame
import com.intellij.platform.split.connection.property.frames.queued.FrameSerializer
import com.intellij.platform.split.connection.property.frames.queued.FrameWrapper
import com.intellij.platform.split.connection.property.frames.queued.ReadyTransport
import com.intellij.platform.split.connection.property.frames.queued.RetryFrame
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class LoopbackPeer(private val answersDescriptors: Boolean = true) : Closeable {
  private val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
  private val clients = CopyOnWriteArrayList<SocketChannel>()
  val address: InetSocketAddress = server.localAddress as InetSocketAddress

  init {
    thread(isDaemon = true, name = "loopback peer $address") {
      try {
        while (true) {
          val client = server.accept()
          clients += client
          thread(isDaemon = true, name = "loopback peer client") { serve(client) }
        }
      }
      catch (_: IOException) {
      }
    }
  }

  private fun serve(channel: SocketChannel) {
    var received = 0
    var sent = 0
    try {
      while (true) {
        val answer = when (val frame = FrameSerializer.read(channel) ?: break) {
          is FrameWrapper -> if (answersDescriptors) ReadyTransport(true) else null
          is RetryFrame -> RetryFrame(received)
          is DataFrame -> if (frame.sequence() == received + 1) DataFrame(++sent, ++received, frame.bytes) else null
          else -> null
        }
        if (answer != null) FrameSerializer.write(channel, answer)
      }
    }
    catch (_: IOException) {
    }
    finally {
      channel.close()
    }
  }

  override fun close() {
    server.close()
    clients.forEach { it.close() }
  }
}
