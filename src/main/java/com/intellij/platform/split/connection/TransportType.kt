package com.intellij.platform.split.connection

/** The kinds of transport a creator makes; [stringId] names them in logs and descriptors. */
enum class TransportType(val stringId: String) {
  SOCKET("socket"),
  QUIC("quic"),
}
