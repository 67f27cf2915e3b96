package com.intellij.platform.split.connection.registry

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.lifecycle.TransportInfo
import com.intellij.platform.split.connection.property.ConnectedStatus
import com.intellij.platform.split.connection.property.ConnectingStatus
import com.intellij.platform.split.connection.property.ConnectionStatus
import com.intellij.platform.split.connection.property.DisconnectedStatus
import com.intellij.platform.split.connection.property.PropertyState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/** A client's wire as the registry keeps it: its session, and when it was seen to disconnect (null while connected). */
class WireEntry(val session: WireSession) {
  @Volatile
  var disconnectedAt: Long? = null

  /** The wire: the session's protocol over its connection. */
  fun getWire(): WireProtocol = session.protocol

  override fun toString() = "WireEntry(${session.client.displayName})"
}

/** A client's session: the client, and the protocol over the client's connection, alive until [lifetime] ends. */
class WireSession(val client: WireClient, lifetime: LifetimeDefinition) {
  val conn = WireConnection(lifetime, client.transportInfo)
  val protocol = WireProtocol(lifetime, conn)
}

/** Who the client is, its transport (null until it has one), and the memory its session holds, in bytes. */
class WireClient(val clientId: ClientId, val name: String, val displayName: String, val transportInfo: TransportInfo?) {
  @Volatile
  var memoryUsage: Long = 0
}

/** The protocol of a session; the entry leaves the registry when its [lifetime] ends. */
class WireProtocol(val lifetime: Lifetime, private val connection: WireConnection) {
  fun getConnection(): WireConnection = connection
}

/** A client's connection over its transport; closing it closes the transport and ends the protocol. */
class WireConnection(private val lifetime: LifetimeDefinition, private val transportInfo: TransportInfo?) {
  private val state: IPropertyView<PropertyState> = transportInfo?.connection()?.connected ?: Property(DisconnectedStatus)

  private val status: IPropertyView<ConnectionStatus> = Property(ConnectionStatus.NOT_CONNECTED).also { p ->
    state.advise(lifetime) {
      p.value = when (it) {
        ConnectingStatus -> ConnectionStatus.CONNECTING
        ConnectedStatus -> ConnectionStatus.CONNECTED
        else -> ConnectionStatus.NOT_CONNECTED
      }
    }
  }

  /** Whether the transport is connected. */
  val connected: IPropertyView<Boolean> = Property(false).also { p -> state.advise(lifetime) { p.value = it == ConnectedStatus } }

  fun getTransportInfo(): TransportInfo? = transportInfo

  fun getConnectionState(): IPropertyView<ConnectionStatus> = status

  fun close(): Deferred<Unit> {
    transportInfo?.connection()?.close()
    lifetime.terminate()
    return CompletableDeferred(Unit)
  }
}

private val LOG: Logger = Logger.getInstance(WireEntryRegistry::class.java)

/** The registry's log. */
internal fun WireEntryRegistry.logger(): Logger = LOG
