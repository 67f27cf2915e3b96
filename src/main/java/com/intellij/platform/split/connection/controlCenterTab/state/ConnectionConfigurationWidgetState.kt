/*
 * Builds the persisted tab state, taking its three timing defaults from ConnectionSettings at
 * construction.
 */
package com.intellij.platform.split.connection.controlCenterTab.state

import com.intellij.platform.split.connection.config.settings.ConnectionSettings
import kotlin.time.Duration
import kotlin.time.DurationUnit

/** A duration setting as persisted. */
class ConnectionConfigDurationStateProperty(var value: Long = 0, var unit: DurationUnit = DurationUnit.MILLISECONDS)

/**
 * Keeps whole seconds only, so a 1500 ms duration is stored as 1 SECONDS.
 */
private fun seconds(duration: Duration) = ConnectionConfigDurationStateProperty(duration.inWholeSeconds, DurationUnit.SECONDS)

/** The persisted state of the connection-timing tab; it starts from the settings' defaults. */
class ConnectionConfigurationWidgetState {
  val delayPingDirect = ConnectionConfigDurationStateProperty()
  val delayPingUi = ConnectionConfigDurationStateProperty()
  /**
   * Read once per instance: later changes to ConnectionSettings do not reach an existing state.
   */
  val connectionIdleTimeout = seconds(ConnectionSettings.connectionIdleTimeout)
  val pingsInterval = seconds(ConnectionSettings.pingsInterval)
  val transportLifetimeTerminationDelay = seconds(ConnectionSettings.transportLifetimeTerminationDelay)
}
