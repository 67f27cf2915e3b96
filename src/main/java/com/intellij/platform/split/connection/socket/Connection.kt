package com.intellij.platform.split.connection.socket

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.split.connection.property.ObservableProperty
import com.intellij.platform.split.connection.property.PropertyState
import java.nio.channels.ByteChannel

/** A byte channel whose connection state is watched. */
interface Connection {
  val name: String
  val connected: ObservableProperty
  val byteChannel: ByteChannel

  fun close() = byteChannel.close()
}

internal val LOG: Logger = logger<Connection>()

/** The log line for a change of connection state. */
fun stateChangeMessage(prev: PropertyState?, cur: PropertyState): String =
  if (prev == null) "Connection state: $cur" else "Connection state: $prev -> $cur"
