package com.intellij.platform.split.connection.property

/**
 * The opaque connection flags that the connect attempt and the certificate path builder read.
 * They hold the values under which that code takes its real path: enabled, and a plain active switch.
 */
object ConnectionState {
  @Volatile
  private var active = false

  @JvmStatic
  fun isEnabled(): Boolean = true

  @JvmStatic
  fun isActive(): Boolean = active

  @JvmStatic
  fun setActive(value: Boolean) {
    active = value
  }
}
