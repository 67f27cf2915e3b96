package com.intellij.platform.split.connection.property

/** What the connection-timing tab shows for a wire. */
enum class ConnectionStatus {
  NOT_CONNECTED,
  CONNECTING,
  CONNECTED,
}
