package com.intellij.platform.split.connection.config.settings

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** The connection settings. */
object ConnectionSettings {
  /** How long the end of a frame connection waits for its sender to finish. */
  val DATA_TRANSFER_LOG_MESSAGE_INTERVAL: SettingKey<Duration> = SettingKey(5.seconds)

  /** How long a connection may stay idle. */
  @Volatile
  var connectionIdleTimeout: Duration = 60.seconds

  /** How often the peers ping each other. */
  @Volatile
  var pingsInterval: Duration = 5.seconds

  /** How long a replaced transport lives on. */
  @Volatile
  var transportLifetimeTerminationDelay: Duration = 10.seconds
}

/** A setting's key; [setting] holds its value. */
class SettingKey<T>(default: T) {
  private val setting = Setting(default)

  fun setting(): Setting<T> = setting
}

class Setting<T>(private val value: T) {
  fun value(): T = value
}
