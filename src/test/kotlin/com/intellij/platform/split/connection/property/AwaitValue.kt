package com.intellij.platform.split.connection.property

import com.jetbrains.rd.util.reactive.IPropertyView
import kotlin.test.assertTrue

/** Waits until the value satisfies [predicate], failing after [timeoutMillis]; returns that value. */
internal fun <T> IPropertyView<T>.awaitValue(timeoutMillis: Long = 10_000, predicate: (T) -> Boolean): T {
  val deadline = System.currentTimeMillis() + timeoutMillis
  while (!predicate(value)) {
    assertTrue(System.currentTimeMillis() < deadline, "state stayed $value")
    Thread.sleep(10)
  }
  return value
}
