package com.intellij.platform.split.connection.network.turn.data

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import org.ice4j.TransportAddress

/** A relayed address the server keeps for [duration] after the last Allocate or Refresh; [lifetime] ends when it expires. */
class TurnAllocation(val lifetime: LifetimeDefinition, val relayedAddress: TransportAddress, duration: Duration) {
  @Volatile
  private var duration = duration

  @Volatile
  private var expiry = TimeSource.Monotonic.markNow() + duration

  /** Refreshed once half of its lifetime has passed. */
  val isRefreshRequired: Boolean get() = (expiry - duration / 2).hasPassedNow()

  init {
    lifetime.launch {
      while (!expiry.hasPassedNow()) delay(-expiry.elapsedNow())
      lifetime.terminate()
    }
  }

  fun refresh(newDuration: Duration) {
    duration = newDuration
    expiry = TimeSource.Monotonic.markNow() + newDuration
  }
}
