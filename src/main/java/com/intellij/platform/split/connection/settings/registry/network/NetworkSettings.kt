package com.intellij.platform.split.connection.settings.registry.network

import com.jetbrains.rd.util.reactive.Property
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

object NetworkSettings {
  /** How long the end of a lifetime waits for a connection's coroutine to finish. */
  val terminationTimeout: Property<Duration> = Property(5.seconds)
}
