package com.intellij.platform.split.connection.widget

import com.intellij.openapi.components.service
import java.util.concurrent.CopyOnWriteArrayList

/** The traffic of one wire. */
data class WireStats(val name: String, val sentBytes: Long, val receivedBytes: Long)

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
