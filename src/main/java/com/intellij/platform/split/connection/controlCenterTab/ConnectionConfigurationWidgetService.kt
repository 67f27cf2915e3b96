package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.application.EDT
import com.intellij.platform.split.connection.controlCenterTab.property.DurationEntry
import com.intellij.util.messages.Topic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toDuration

/** Whether the connection-timing tab applies its delays; off until switched on. */
class ConnectionConfigurationWidgetService {
  @Volatile
  private var enabled = false

  fun isEnabled(): Boolean = enabled

  fun setEnabled(value: Boolean) {
    enabled = value
  }
}

/** Told when the tab is switched on or off elsewhere. */
interface ConnectionConfigurationWidgetInternalListener {
  fun onStateChanged(state: Boolean)

  companion object {
    val TOPIC: Topic<ConnectionConfigurationWidgetInternalListener> =
      Topic("connection configuration widget", ConnectionConfigurationWidgetInternalListener::class.java)
  }
}

/** Slows the UI thread down: once a second it keeps it busy for the configured UI ping delay. */
class ConnectionWidgetDelayableUiProcessor(private val scope: CoroutineScope) {
  @Volatile
  private var delay: Duration = Duration.ZERO

  fun setDelay(delay: Duration) {
    this.delay = delay
  }

  fun launchUiDelaysProcessor() = scope.launch(Dispatchers.EDT) {
    while (isActive) {
      if (delay.isPositive()) Thread.sleep(delay.inWholeMilliseconds)
      delay(1.seconds)
    }
  }
}

/** The entered duration, or null when its number does not parse. */
fun DurationEntry.toKotlinDurationOrNull(): Duration? = value.toLongOrNull()?.toDuration(unit)

/** A ping's round trip as the one-way delay of a transport. */
fun Duration.toTransportDelay(): Duration = this / 2
