package com.intellij.platform.split.connection.config.settings.timeouts

import com.jetbrains.rd.util.reactive.Property
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/** The timeouts of connecting; each can be changed at run time. */
object ConnectionTimeouts {
  private val connectTimeout = AtomicReference(30.seconds)
  private val checkTimeout = AtomicReference(10.seconds)

  /** How long a race of transports may take. */
  fun connectTimeout(): AtomicReference<Duration> = connectTimeout

  /** How long a registered transport's ready frame is awaited. */
  fun checkTimeout(): AtomicReference<Duration> = checkTimeout

  /** How often the wire registry looks at its entries (unless it is given an interval). */
  val checkInterval: Property<Duration> = Property(1.minutes)

  /** The memory use in bytes over which a disconnected wire is let go (unless the registry is given a limit). */
  val memoryLimit: Property<Long> = Property(256L * 1024 * 1024)
}
