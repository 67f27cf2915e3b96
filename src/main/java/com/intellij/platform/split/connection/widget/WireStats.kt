package com.intellij.platform.split.connection.widget

import com.intellij.openapi.components.service
import com.intellij.platform.split.connection.socket.DelayChannel
import java.util.concurrent.CopyOnWriteArrayList

/** The traffic of one wire: the bytes that its transport's frames carried so far (none without a transport). */
class WireStats(val name: String, private val channel: DelayChannel?) {
  val sentBytes: Long get() = channel?.sentBytes ?: 0
  val receivedBytes: Long get() = channel?.receivedBytes ?: 0
}

/** The wires whose traffic the connection-timing tab shows. */
class WireStatsRegistryService {
  val registeredWires: MutableList<WireStats> = CopyOnWriteArrayList()

  companion object {
    fun getInstance(): WireStatsRegistryService = service()
  }
}

object WireStatsPresentationUtil {
  fun getWireStatsPresentableText(wires: Collection<WireStats>): String =
    wires.joinToString("\n") { "${it.name}: sent ${it.sentBytes} B, received ${it.receivedBytes} B" }
}
