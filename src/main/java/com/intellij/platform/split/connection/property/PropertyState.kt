package com.intellij.platform.split.connection.property

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** The values an [ObservableProperty] holds; its transition table says which may follow which. */
sealed class PropertyState

/** Not set yet. */
object UnsetState : PropertyState() { override fun toString() = "Unset" }

/** Set, and still open to any later value. */
object ResetState : PropertyState() { override fun toString() = "Reset" }

/** Waiting: only a further pending value or a closed one may follow, and neither is stored. */
open class PendingState : PropertyState()

/** Active: only a closed or active value may follow, and neither is stored. */
open class ActiveState : PropertyState()

/** Closed: final. */
object ClosedState : PropertyState() { override fun toString() = "Closed" }

// Connection states on ObservableProperty
val ConnectingStatus: PropertyState = UnsetState
val ConnectedStatus: PropertyState = ResetState
val DisconnectedStatus: PropertyState = ClosedState
val ClosedStatus: PropertyState = ClosedState

/** The connection failed with [cause]. */
class ConnectionFailure(val cause: Throwable) : PendingState() {
  override fun toString() = "ConnectionFailure($cause)"
}

/** The changes of [property] as a flow. */
internal class FlowAdapter(property: ObservableProperty) : Flow<PropertyState> by callbackFlow({
  val lifetime = LifetimeDefinition()
  property.change.advise(lifetime) { trySend(it) }
  awaitClose { lifetime.terminate() }
})
