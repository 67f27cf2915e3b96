package com.intellij.platform.split.connection.config.settings.timeouts

import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** The timeouts of connecting; each can be changed at run time. */
object ConnectionTimeouts {
  private val connectTimeout = AtomicReference(30.seconds)
  private val checkTimeout = AtomicReference(10.seconds)

  /** How long a race of transports may take. */
  fun connectTimeout(): AtomicReference<Duration> = connectTimeout

  /** How long a registered transport's ready frame is awaited. */
  fun checkTimeout(): AtomicReference<Duration> = checkTimeout
}
