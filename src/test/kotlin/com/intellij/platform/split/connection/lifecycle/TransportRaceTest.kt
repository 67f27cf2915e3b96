/*
 * Tests TransportCreatorRegistry's connection race and ConnectAttempt's reporting. A creator for a
 * live loopback peer must beat one for a refused port. A race must fail with ConnectionException
 * when there are no creators, when every creator fails, or when a silent peer sends no ready frame
 * within a shortened check timeout. Peers are kept in a list so tearDown closes them after ending
 * the lifetime.
 */
package com.intellij.platform.split.connection.lifecycle

import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.config.settings.timeouts.ConnectionTimeouts
import com.intellij.platform.split.connection.core.transport.socket.ConnectionException
import com.intellij.platform.split.connection.property.ConnectedStatus
import com.intellij.platform.split.connection.socket.SocketTransport
import com.intellij.platform.split.host.LoopbackPeer
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.*
import kotlin.time.Duration.Companion.milliseconds

class TransportRaceTest {
  private val lifetime = LifetimeDefinition()
  private val registry = TransportCreatorRegistry(lifetime)
  private val peers = mutableListOf<LoopbackPeer>()

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    peers.forEach { it.close() }
  }

  /**
   * answers = false starts a peer that accepts connections but sends nothing, which the timeout
   * case relies on.
   */
  private fun peer(answers: Boolean = true) = LoopbackPeer(answers).also { peers += it }.address

  /**
   * Binds an ephemeral loopback port, reads its address, then closes the socket. A later connect
   * there is refused unless something else has taken the port in between.
   */
  private fun closedPort() = ServerSocketChannel.open().use { it.bind(InetSocketAddress("127.0.0.1", 0)).localAddress as InetSocketAddress }

  /**
   * The creator's name is the address text, which lets a test recognise the winner by its name.
   */
  private fun creator(address: InetSocketAddress) =
    ConnectAttemptCreator(TransportType.SOCKET, registry, address.toString(), listOf(SocketTransport(address)))

  @Test
  fun `a creator for a live peer wins the race over one for a closed port`() = runBlocking<Unit> {
    val live = peer()
    registry.addCreators(listOf(creator(closedPort()), creator(live)))
    // Returns the first transport that connects. The creator for the closed port fails and must
    // not decide the result.
    val winner = registry.startTransports(lifetime)
    assertTrue(winner.name.contains(live.toString()), winner.name)
    assertEquals(ConnectedStatus, winner.connection().connected.value)
  }

  @Test
  fun `no creators, all creators failing, or no ready frame in time fail the race`() = runBlocking<Unit> {
    // A registry with no creators fails at once instead of waiting.
    assertFailsWith<ConnectionException> { registry.startTransports(lifetime) }
    registry.addCreators(listOf(creator(closedPort()), creator(closedPort())))
    assertFailsWith<ConnectionException> { registry.startTransports(lifetime) }

    // A separate registry, so the silent creator does not race the failing creators already added
    // to the first one.
    val silent = TransportCreatorRegistry(lifetime)
    silent.addCreator(ConnectAttemptCreator(TransportType.SOCKET, silent, "silent", listOf(SocketTransport(peer(answers = false)))))
    // getAndSet returns the previous timeout so the finally block can restore it. The timeout is
    // shared global state, so restoring it keeps the 300 ms value from reaching other tests.
    val checkTimeout = ConnectionTimeouts.checkTimeout().getAndSet(300.milliseconds)
    try {
      assertFailsWith<ConnectionException> { silent.startTransports(lifetime) }
    }
    finally {
      ConnectionTimeouts.checkTimeout().set(checkTimeout)
    }
  }

  @Test
  fun `refused attempts report through onCreatorFinished and fail the future once all have`() = runBlocking<Unit> {
    val future = CompletableFuture<TransportInfo>()
    // The number of attempts still outstanding. The expectations below show the future fails only
    // once both refused attempts have reported.
    val remaining = AtomicInteger(2)
    fun attempt(index: Int) =
      ConnectAttempt(lifetime, SocketTransport(closedPort()), "test ", index, registry, future, remaining, "closed")
    // run is called directly on the test thread, so each refusal has reported by the time run
    // returns.
    attempt(0).run()
    assertFalse(future.isDone)
    attempt(1).run()
    // CompletableFuture.get wraps a failure in ExecutionException, so the ConnectionException is
    // checked as its cause.
    assertIs<ConnectionException>(assertFailsWith<ExecutionException> { future.get() }.cause)
  }
}
