package com.intellij.platform.split.connection.network.turn.data

enum class ChannelState {
  /** No ChannelBind has succeeded yet. */
  UNBOUND,

  /** Bound: ChannelData to and from the peer goes through the channel. */
  ACTIVE,
}
