/*
 * Runs a loopback host session from standard input: the state holder prints each connection state
 * and exits the process on shutdown, while main races one socket transport, mirrors its status
 * into the holder, registers a wire entry and sends input lines as frames that a reader coroutine
 * counts as echoes. Teardown follows one root lifetime and ends with shutdown, which never
 * returns.
 */
package com.intellij.platform.split.example

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.lifecycle.ConnectAttemptCreator
import com.intellij.platform.split.connection.lifecycle.TransportCreatorRegistry
import com.intellij.platform.split.connection.property.ConnectedStatus
import com.intellij.platform.split.connection.property.ConnectingStatus
import com.intellij.platform.split.connection.property.ConnectionFailure
import com.intellij.platform.split.connection.property.FrameConnection
import com.intellij.platform.split.connection.registry.WireClient
import com.intellij.platform.split.connection.registry.WireEntry
import com.intellij.platform.split.connection.registry.WireEntryRegistry
import com.intellij.platform.split.connection.registry.WireSession
import com.intellij.platform.split.connection.socket.SocketTransport
import com.intellij.platform.split.connection.state.ConnectionStateHolder
import com.intellij.platform.split.host.LoopbackPeer
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.*
import java.util.concurrent.atomic.AtomicInteger
import kotlin.system.exitProcess

/** The host's state handling: it prints each state, and its shutdown ends the program. */
private class ExampleStateHolder(scope: CoroutineScope) : ConnectionStateHolder(scope) {
  override val tag = "example"

  override suspend fun applyState(state: ConnectionStateKind) = println("state: $state")

  override suspend fun shutdown(exitCode: Int, message: String?) {
    println("shutdown: $message")
    // exitProcess stops the JVM, so a shutdown call never returns and no code after it runs.
    exitProcess(exitCode)
  }
}

/**
 * Does the host's part: races the project's TCP transport creator to a loopback peer, sends each line of standard input
 * over a frame connection on the winner and prints what comes back; the end of input ends the connection and the program.
 */
fun main() = runBlocking(Dispatchers.Default) {
  // The registries, the status subscription and the wire session's nested lifetime all end with
  // this lifetime at the terminate call below.
  val lifetime = LifetimeDefinition()
  val peer = LoopbackPeer()
  val states = ExampleStateHolder(this)

  val registry = TransportCreatorRegistry(lifetime)
  registry.addCreator(ConnectAttemptCreator(TransportType.SOCKET, registry, peer.address.toString(), listOf(SocketTransport(peer.address))))
  states.emitState(ConnectionStateKind.Connecting)
  val transport = registry.startTransports(lifetime)
  println("transport: ${transport.name}")
  // Each status change is mapped to a state kind; any status other than the three named ones
  // counts as Closed.
  transport.connection().connected.advise(lifetime) {
    val kind = when (it) {
      ConnectingStatus -> ConnectionStateKind.Connecting
      ConnectedStatus -> ConnectionStateKind.Connected
      is ConnectionFailure -> ConnectionStateKind.Faulted
      else -> ConnectionStateKind.Closed
    }
    // The advise handler is not a suspending lambda, so the suspending emitState runs in its own
    // coroutine on the runBlocking scope.
    launch { states.emitState(kind) }
  }

  val wires = WireEntryRegistry(lifetime)
  val clientId = ClientId("example")
  wires.register(clientId, WireEntry(WireSession(WireClient(clientId, "example", "Example", transport), lifetime.createNested())))
  println("wires: ${wires.size}")

  val connection = FrameConnection(lifetime, "example", false)
  connection.setTransport(transport)
  connection.sendMessage(transport)
  val echoes = AtomicInteger()
  val reader = launch(Dispatchers.IO) {
    while (isActive) {
      val frame = connection.receiveFrame()
      if (connection.offerFrame(frame)) {
        println("echo: ${String(frame.bytes)}")
        echoes.incrementAndGet()
      }
    }
  }
  // readLine returns null at the end of input, which ends the sequence; count drives it, so three
  // input lines send three frames and give sent = 3.
  val sent = withContext(Dispatchers.IO) {
    generateSequence(::readLine).onEach { connection.sendBytes(it.toByteArray()) }.count()
  }
  // Polls every 10 ms for up to 5000 ms until as many echoes as lines have arrived; on timeout it
  // goes on to teardown anyway.
  withTimeoutOrNull(5000) { while (echoes.get() < sent) delay(10) }
  reader.cancel()
  lifetime.terminate()
  peer.close()
  println("wires: ${wires.size}")
  states.emitState(ConnectionStateKind.Closed)
  // Gives the emit coroutines launched above a moment to run before the process exits.
  delay(200)
  states.shutdown(0, "input ended")
}
