package com.intellij.platform.split.connection.property

import com.jetbrains.rd.util.reactive.IPropertyView
import kotlin.test.assertTrue

/** Waits until [value] satisfies [predicate], failing after [timeoutMillis]; returns that value. */
internal fun <T> awaitValue(timeoutMillis: Long = 10_000, value: () -> T, predicate: (T) -> Boolean): T {
  val deadline = System.currentTimeMillis() + timeoutMillis
  while (true) {
    val current = value()
    if (predicate(current)) return current
    assertTrue(System.currentTimeMillis() < deadline, "value stayed $current")
    Thread.sleep(10)
  }
}

/** Waits until the property's value satisfies [predicate], failing after [timeoutMillis]; returns that value. */
internal fun <T> IPropertyView<T>.awaitValue(timeoutMillis: Long = 10_000, predicate: (T) -> Boolean): T =
  awaitValue(timeoutMillis, { value }, predicate)
