// Stand-in for the IDE host's logging API (Logger, logger<T>(), debug{}, trace{}, getOrLogException):
// the members this project calls, logging through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  val isDebugEnabled: Boolean get() = delegate.isLoggable(Level.FINE)
  val isTraceEnabled: Boolean get() = delegate.isLoggable(Level.FINER)

  fun trace(message: String?) = delegate.log(Level.FINER, message)
  fun debug(message: String?) = delegate.log(Level.FINE, message)
  fun debug(message: String?, t: Throwable?) = delegate.log(Level.FINE, message, t)
  fun info(message: String?) = delegate.log(Level.INFO, message)
  fun warn(message: String?) = delegate.log(Level.WARNING, message)
  fun warn(message: String?, t: Throwable?) = delegate.log(Level.WARNING, message, t)
  fun warn(t: Throwable) = delegate.log(Level.WARNING, t.message, t)
  fun error(message: String?) = delegate.log(Level.SEVERE, message)
  fun error(message: String?, t: Throwable?) = delegate.log(Level.SEVERE, message, t)
  fun error(t: Throwable) = delegate.log(Level.SEVERE, t.message, t)

  companion object {
    @JvmStatic
    fun getInstance(category: String): Logger = Logger(java.util.logging.Logger.getLogger(category))

    @JvmStatic
    fun getInstance(cl: Class<*>): Logger = getInstance(cl.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}

inline fun Logger.trace(message: () -> String) {
  if (isTraceEnabled) trace(message())
}

/**
 * In this stub every failure, cancellations included, is logged as an error and turns into null,
 * whereas the platform's getOrLogException rethrows ProcessCanceledException and
 * CancellationException instead of logging them.
 */
fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()
