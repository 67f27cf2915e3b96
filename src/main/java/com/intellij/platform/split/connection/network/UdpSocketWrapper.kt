/*
 * Implements the datagram socket interface over a blocking DatagramSocket and one daemon receiver
 * thread; handlers live in concurrent copy-on-write lists so the receiver can iterate them while
 * other threads add or remove them through their lifetimes.
 */
package com.intellij.platform.split.connection.network

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * A plain UDP socket bound to [bindAddress] for [lifetime]: a thread receives its packets and hands each to the
 * handlers of its sender address, or to the remaining handlers when no handler takes that address.
 * (A [DatagramSocket] is not closed when a sending thread gets interrupted, unlike an interruptible channel.)
 */
class UdpSocketWrapper(lifetime: Lifetime, bindAddress: InetSocketAddress) : IDatagramSocketWrapper {
  /**
   * Binds in the constructor; with port 0 the system picks a free port, which localAddress then
   * reports.
   */
  private val socket = DatagramSocket(bindAddress)
  private val addressHandlers = ConcurrentHashMap<InetSocketAddress, CopyOnWriteArrayList<(ByteArray) -> Unit>>()
  private val remainingHandlers = CopyOnWriteArrayList<(InetSocketAddress, ByteArray) -> Unit>()

  override val localAddress: InetSocketAddress = socket.localSocketAddress as InetSocketAddress

  init {
    val receiver = thread(isDaemon = true, name = "UDP receiver $localAddress") { receiveLoop() }
    // Closing the socket makes the blocked receive throw, and the loop then sees isClosed and
    // exits; join waits at most 1000 ms for that.
    lifetime.onTermination {
      socket.close()
      receiver.join(1000)
    }
  }

  override fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    // The list for an address stays in the map after its handlers are removed, so an emptied
    // address falls back to the remaining handlers.
    val handlers = addressHandlers.computeIfAbsent(address) { CopyOnWriteArrayList() }
    handlers += handler
    lifetime.onTermination { handlers -= handler }
  }

  override fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    remainingHandlers += handler
    lifetime.onTermination { remainingHandlers -= handler }
  }

  override fun send(data: ByteArray, address: InetSocketAddress) {
    socket.send(DatagramPacket(data, data.size, address))
  }

  private fun receiveLoop() {
    val packet = DatagramPacket(ByteArray(65536), 65536)
    while (!socket.isClosed) {
      try {
        // receive shrinks the packet length to the last datagram, so it is reset to the full
        // buffer before each call.
        packet.setLength(65536)
        socket.receive(packet)
      }
      catch (e: IOException) {
        if (!socket.isClosed) LOG.warn("UDP receive on $localAddress failed: ${e.message}", e)
        continue
      }
      val from = packet.socketAddress as InetSocketAddress
      // Copied because the buffer is reused by the next receive.
      val data = packet.data.copyOf(packet.length)
      val handlers = addressHandlers[from]
      try {
        // An exception from a handler is logged, skips the later handlers for this packet and
        // keeps the loop running.
        if (handlers.isNullOrEmpty()) remainingHandlers.forEach { it(from, data) } else handlers.forEach { it(data) }
      }
      catch (e: Throwable) {
        LOG.warn("UDP packet handler for $from failed: ${e.message}", e)
      }
    }
  }

  private companion object {
    private val LOG = logger<UdpSocketWrapper>()
  }
}
