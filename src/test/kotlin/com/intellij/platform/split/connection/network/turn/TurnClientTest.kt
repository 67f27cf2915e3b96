/*
 * Integration tests for TurnClient against a turnserver process started once for the whole class.
 * startTurnServer picks a free UDP port, starts the server with user u, password p and realm r,
 * short lifetimes and loopback peers allowed, and polls until the port is taken. stopTurnServer
 * destroys the process and waits for it. Each test creates clients on a per-test lifetime, binds
 * channels to UDP echo peers, and checks relaying, rejected credentials, nonce renewal and
 * keep-alive refreshes.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.property.captureLog
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Runs against coturn on loopback: allocations and channel bindings there last 3 s, nonces 1 s. */
class TurnClientTest {
  companion object {
    private val loopback = InetAddress.getLoopbackAddress()
    private lateinit var turnServer: Process
    private lateinit var serverAddress: InetSocketAddress

    @BeforeAll
    @JvmStatic
    fun startTurnServer() {
      // Binding port 0 and closing again yields a port that was free at that moment. Another
      // process could still take it before the server starts.
      val port = DatagramSocket(0, loopback).use { it.localPort }
      serverAddress = InetSocketAddress(loopback, port)
      // Output goes to target/turnserver.log, so a failed start can be checked there.
      turnServer = ProcessBuilder(
        "turnserver", "-n", "--listening-ip=127.0.0.1", "--relay-ip=127.0.0.1", "--listening-port=$port",
        "--lt-cred-mech", "--user=u:p", "--realm=r", "--allow-loopback-peers", "--no-tls", "--no-dtls", "--no-cli",
        "--max-allocate-lifetime=3", "--channel-lifetime=3", "--stale-nonce=1", "--pidfile=target/turnserver.pid",
      ).redirectErrorStream(true).redirectOutput(File("target/turnserver.log")).start()
      // the port is taken once the server listens
      while (turnServer.isAlive && runCatching { DatagramSocket(serverAddress).close() }.isSuccess) Thread.sleep(20)
    }

    @AfterAll
    @JvmStatic
    fun stopTurnServer() {
      turnServer.destroy()
      turnServer.waitFor()
    }
  }

  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
  }

  /** A UDP peer on loopback that sends every datagram back. */
  private fun echoPeer(): TransportAddress {
    // The socket is closed when the test lifetime ends. That makes receive throw and ends the echo
    // loop.
    val peer = DatagramSocket(0, loopback)
    lifetime.onTermination { peer.close() }
    // A daemon thread, so an echo loop that is still running cannot keep the JVM alive.
    thread(isDaemon = true) {
      val packet = DatagramPacket(ByteArray(2048), 2048)
      // receive fills in the sender's address, so sending the same packet back returns each
      // datagram to where it came from.
      while (runCatching { peer.receive(packet) }.isSuccess) peer.send(packet)
    }
    return TransportAddress(peer.localSocketAddress as InetSocketAddress, Transport.UDP)
  }

  /** Binds a channel to an echo peer and returns a check that a datagram goes there and back through the relay. */
  private suspend fun bindEchoPeer(client: TurnClient): () -> Unit {
    val peer = echoPeer()
    // The peer is permitted before the channel bind that uses it.
    client.createPermission(peer)
    // 0x4000 is the lowest channel number TURN allows.
    client.channelBind(0x4000.toChar(), peer)
    val received = LinkedBlockingQueue<String>()
    // The listener is registered before the check is returned, so the echo cannot arrive unheard.
    client.socket.adviseOnSpecificAddressPackets(lifetime, peer) { received.add(String(it)) }
    // Returns the check instead of running it, so a caller can run it later, for example after
    // waiting out lifetimes.
    return {
      client.socket.send("ping".toByteArray(), peer)
      assertEquals("ping", received.poll(3, TimeUnit.SECONDS))
    }
  }

  @Test
  fun `relay carries datagrams to a bound peer and back`() = runBlocking {
    val client = TurnClient(lifetime, serverAddress, "u", "p")
    val allocation = client.allocate()
    // The relayed address is loopback because the server was started with --relay-ip=127.0.0.1.
    assertEquals(loopback, allocation.relayedAddress.address)
    // The client's socket reports the relayed address as its local address.
    assertEquals(allocation.relayedAddress, client.socket.localAddress)
    bindEchoPeer(client)()
  }

  @Test
  fun `wrong credentials end in TurnError, a stale nonce is renewed`() = runBlocking {
    // The wrong password is rejected during allocate as a TurnError.
    assertFailsWith<TurnError> { TurnClient(lifetime, serverAddress, "u", "wrong").allocate() }
    val client = TurnClient(lifetime, serverAddress, "u", "p")
    client.allocate()
    // 1500 ms exceeds the 1 s stale-nonce setting, so the next requests meet a stale nonce and the
    // client must renew it.
    delay(1500)
    bindEchoPeer(client)()
  }

  @Test
  fun `keep-alive refreshes what is due and skips an expired allocation`() = runBlocking {
    captureLog(TurnClient::class.java.name, Level.SEVERE) { errors ->
      val refreshing = TurnClient(lifetime, serverAddress, "u", "p", refreshDelay = 200.milliseconds, channelLifetime = 3.seconds)
      val refreshed = refreshing.allocate()
      val echo = bindEchoPeer(refreshing)
      // first keep-alive round only after the 3 s allocation has expired
      val expiring = TurnClient(lifetime, serverAddress, "u", "p", refreshDelay = 4.seconds)
      // With a 4 s refresh delay, nothing refreshes this allocation before its 3 s lifetime ends.
      val expired = expiring.allocate()
      // 4500 ms is past both the 3 s lifetime and the 4 s refresh delay, so the keep-alive thread
      // has met the expired allocation by now.
      delay(4500)

      // The allocation that was refreshed is still alive, and the echo check confirms its channel
      // still relays.
      assertTrue(refreshed.lifetime.isAlive)
      echo()
      // The keep-alive thread keeps running and the expired allocation stays current, with its
      // lifetime ended and a refresh still marked as required.
      assertTrue(expiring.isKeepAliveThreadRunning.get())
      assertSame(expired, expiring.activeAllocationOrNull)
      assertTrue(expired.lifetime.isNotAlive)
      assertTrue(expired.isRefreshRequired)
      // No SEVERE log was written, so meeting the expired allocation is not treated as an error.
      assertEquals(emptyList(), errors)
    }
  }
}
