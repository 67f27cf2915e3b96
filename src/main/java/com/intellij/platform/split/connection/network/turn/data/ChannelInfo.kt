package com.intellij.platform.split.connection.network.turn.data

import com.jetbrains.rd.util.reactive.Property
import java.net.InetSocketAddress
import kotlin.time.Duration
import kotlin.time.TimeSource

/** A channel of the allocation bound to [peerAddress]; the binding lasts [channelLifetime] from its last ChannelBind. */
class ChannelInfo(val channelNumber: Char, val peerAddress: InetSocketAddress, private val channelLifetime: Duration) {
  val state = Property(ChannelState.UNBOUND)

  @Volatile
  private var expiry = TimeSource.Monotonic.markNow() + channelLifetime

  /** An active binding is rebound once half of its lifetime has passed. */
  val isRefreshRequired: Boolean
    get() = state.value == ChannelState.ACTIVE && (expiry - channelLifetime / 2).hasPassedNow()

  fun updateChannelLifetimeFromNow() {
    expiry = TimeSource.Monotonic.markNow() + channelLifetime
  }
}
