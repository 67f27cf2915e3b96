/*
 * Tests QuicClientStreamTransport and QuicTransport against an in-process Netty QUIC server on
 * loopback. startPeer creates a self-signed certificate and a server codec offering EchoPeer's
 * ALPN list, and binds it to an ephemeral UDP port. EchoPeer writes every read back on the same
 * stream. Tests feed bytes through the transport's send and wakeup queues and read from its
 * received queue. They watch its connected property through connecting, echoing, a peer-ended
 * stream, an idle timeout with no server, and shutdown when the lifetime ends.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.UdpSocketWrapper
import com.intellij.platform.split.connection.property.*
import com.intellij.platform.split.connection.property.frames.queued.DataFrame
import com.intellij.platform.split.connection.socket.stateChangeMessage
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.nio.NioDatagramChannel
import io.netty.handler.codec.quic.InsecureQuicTokenHandler
import io.netty.handler.codec.quic.QuicServerCodecBuilder
import io.netty.handler.codec.quic.QuicSslContextBuilder
import io.netty.handler.codec.quic.QuicStreamChannel
import io.netty.pkitesting.CertificateBuilder
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.test.*

/** The host's side: a QUIC server on loopback that echoes each stream, and ends it after echoing "fin". */
@ChannelHandler.Sharable
private object EchoPeer : ChannelInboundHandlerAdapter() {
  // Both protocol names are offered to clients in this order. A handshake only succeeds if the
  // client asks for one of them.
  val ALPN = arrayOf("split-conn/2", "split-conn/1")

  override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
    // The buffer is inspected before writeAndFlush because Netty releases a written buffer once it
    // has been sent. The check looks only at the end of this one read, so "fin" must arrive at the
    // end of a single chunk.
    val fin = (msg as ByteBuf).toString(Charsets.US_ASCII).endsWith("fin")
    val written = ctx.writeAndFlush(msg)
    // After the echo is written, the stream's output side is shut down, which ends the stream from
    // the server's side.
    if (fin) written.addListener(QuicStreamChannel.SHUTDOWN_OUTPUT)
  }
}

class QuicClientStreamTransportTest {
  private val lifetime = LifetimeDefinition()
  /**
   * One event-loop thread serves the server channel and all its streams.
   */
  private val group = MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory())
  /**
   * The client's UDP socket is bound to an ephemeral loopback port and tied to the test lifetime.
   */
  private val socket = UdpSocketWrapper(lifetime, InetSocketAddress("127.0.0.1", 0))

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    group.shutdownGracefully(0, 1, TimeUnit.SECONDS)
  }

  private fun startPeer(): InetSocketAddress {
    // The subject CN=localhost matches the server name "localhost" that the transports are given.
    val cert = CertificateBuilder().subject("CN=localhost").setIsCertificateAuthority(true).buildSelfSigned()
    // The null argument is the key password, so the private key is used unprotected.
    val ssl = QuicSslContextBuilder.forServer(cert.keyPair.private, null, cert.certificate)
      .applicationProtocols(*EchoPeer.ALPN).build()
    // Flow-control limits of 1 shl 20 = 1,048,576 bytes per connection and per stream, up to 10
    // bidirectional streams, and a 5 s idle timeout on the server side.
    val codec = QuicServerCodecBuilder().sslContext(ssl).tokenHandler(InsecureQuicTokenHandler.INSTANCE)
      .maxIdleTimeout(5, TimeUnit.SECONDS).initialMaxData(1 shl 20).initialMaxStreamsBidirectional(10)
      .initialMaxStreamDataBidirectionalRemote(1 shl 20).streamHandler(EchoPeer).build()
    val channel = Bootstrap().group(group).channel(NioDatagramChannel::class.java).handler(codec)
      .bind("127.0.0.1", 0).sync().channel()
    return channel.localAddress() as InetSocketAddress
  }

  /**
   * The client idle timeout defaults to 5 s. The no-peer test passes 1 s so its timeout comes
   * quickly.
   */
  private fun transport(peer: InetSocketAddress, idleTimeout: Duration = Duration.ofSeconds(5)) =
    QuicClientStreamTransport(lifetime, socket, peer, "localhost", idleTimeout)

  /**
   * Queues the payload and then adds an entry to wakeupQueue. Both go into the transport's own
   * queues for it to consume.
   */
  private fun QuicStreamTransport.send(text: String) {
    toSendQueue.add(text.toByteArray())
    wakeupQueue.add(true)
  }

  private fun QuicStreamTransport.receive(length: Int): String {
    var received = ByteArray(0)
    // Echoed bytes can come back in several chunks, so chunks are appended until at least length
    // bytes have arrived. Each poll waits up to 10 s, and a null result fails the test.
    while (received.size < length) received += assertNotNull(receivedQueue.poll(10, TimeUnit.SECONDS), "nothing came back")
    return String(received)
  }

  @Test
  fun `connects to the QUIC peer and the stream echoes the queued bytes`() = captureLog(QuicStreamTransport::class.java.name) { states ->
    val transport = transport(startPeer())
    // awaitValue blocks until the status is ConnectedStatus before anything is sent.
    transport.connected.awaitValue { it == ConnectedStatus }
    // The captured log must contain the message for the change from connecting to connected.
    assertContains(states, stateChangeMessage(ConnectingStatus, ConnectedStatus))
    transport.send("hello ")
    transport.send("quic")
    assertEquals("hello quic", transport.receive(10))
  }

  @Test
  fun `the QUIC transport of the race carries frames`() = runBlocking {
    // Goes through QuicTransport.connect, the same entry point the race uses, and then sends one
    // framed payload.
    val info = assertNotNull(QuicTransport(startPeer(), "localhost").connect(lifetime))
    info.getProtocol().send(DataFrame(1, 0, "frame".toByteArray()))
    // Limits the wait for the echoed frame to 10,000 ms.
    val echoed = withTimeout(10_000) { info.getProtocol().receive() }
    assertEquals("frame", String(echoed.bytes))
  }

  @Test
  fun `the peer ending the stream closes the transport`() {
    val transport = transport(startPeer())
    transport.connected.awaitValue { it == ConnectedStatus }
    transport.send("fin")
    assertEquals("fin", transport.receive(3))
    // The first value after ConnectedStatus must be ClosedStatus, not a failure, once the peer
    // ends the stream.
    assertEquals(ClosedStatus, transport.connected.awaitValue { it != ConnectedStatus })
  }

  @Test
  fun `no peer listening ends in a QUIC timeout after the idle timeout`() {
    // A UDP socket bound and closed again, so nothing answers at that address and the client only
    // gives up through its 1 s idle timeout.
    val silent = DatagramSocket(InetSocketAddress("127.0.0.1", 0)).use { it.localSocketAddress as InetSocketAddress }
    val transport = transport(silent, Duration.ofSeconds(1))
    // The first status that is no longer connecting must be a ConnectionFailure whose cause is a
    // QUIC timeout.
    val failure = assertIs<ConnectionFailure>(transport.connected.awaitValue { it != ConnectingStatus })
    assertIs<QuicTimeoutException>(failure.cause)
  }

  @Test
  fun `ending the lifetime stops the thread and closes`() {
    val peer = startPeer()
    val transport = transport(peer)
    transport.connected.awaitValue { it == ConnectedStatus }
    // The transport's thread is recognised by a name ending in the peer's address, and exactly one
    // such live thread is expected.
    fun threads() = Thread.getAllStackTraces().keys.filter { it.name.endsWith(peer.toString()) && it.isAlive }
    assertEquals(1, threads().size)
    lifetime.terminate()
    // Both checks run immediately after terminate, so closing and stopping the thread are expected
    // to be done by the time terminate returns.
    assertEquals(ClosedStatus, transport.connected.value)
    assertEquals(emptyList(), threads())
  }
}
