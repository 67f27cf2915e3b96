package com.intellij.platform.split.connection.lifecycle

import com.intellij.platform.split.connection.property.ConnectedStatus
import com.intellij.platform.split.connection.property.ConnectingStatus
import com.intellij.platform.split.connection.queued.ConnectionCloser
import com.intellij.platform.split.connection.queued.FrameConnection
import com.intellij.platform.split.connection.queued.getFrameChannel
import com.intellij.platform.split.connection.socket.Connection
import com.intellij.platform.split.connection.socket.DelayChannel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import java.util.concurrent.atomic.AtomicInteger

/** A connected transport: its connection and the frames over it. */
class TransportInfo(
  @get:JvmName("transportName") val name: String,
  private val connection: Connection,
  private val protocol: DelayChannel,
) {
  @Volatile
  private var index = -1

  fun getName(): String = name

  fun assignIndex(index: Int) {
    this.index = index
  }

  /** What the peer is told about this transport when it is registered. */
  fun descriptor(): String = "$name#$index"

  /** Where frames for the peer go. */
  fun frameSink(): DelayChannel = protocol

  /** The peer's answer to the descriptor; the first one counts, later ones are ignored. */
  suspend fun await(): Any = protocol.ready.await()

  fun connection(): Connection = connection

  fun getProtocol(): DelayChannel = protocol

  fun getDelayChannel(): DelayChannel = protocol

  override fun toString() = name

  companion object {
    private val stateCounter = AtomicInteger()

    fun getStateCounter(): Int = stateCounter.get()

    fun setStateCounter(value: Int) = stateCounter.set(value)
  }
}

/** The transport over [connection]: once connected, [ConnectionCloser] pumps its frames until it ends. */
fun transportInfoOf(lifetime: Lifetime, connection: Connection): TransportInfo {
  val frames = FrameConnection(connection.name, connection.byteChannel)
  var started = false
  connection.connected.advise(lifetime) { state ->
    if (state == ConnectedStatus && !started) {
      started = true
      lifetime.launch(Dispatchers.IO) { ConnectionCloser(frames).close(this) }
    }
  }
  lifetime.onTermination { getFrameChannel(frames).sendChannel().close() }
  return TransportInfo(connection.name, connection, DelayChannel(lifetime, connection, getFrameChannel(frames).receiveChannel()))
}

/** Waits until [connection] leaves the connecting state; true when it is connected. */
suspend fun awaitConnected(lifetime: Lifetime, connection: Connection): Boolean {
  val state = CompletableDeferred<Any>()
  connection.connected.advise(lifetime) { if (it != ConnectingStatus) state.complete(it) }
  lifetime.onTermination { state.complete(Unit) }
  return state.await() == ConnectedStatus
}
