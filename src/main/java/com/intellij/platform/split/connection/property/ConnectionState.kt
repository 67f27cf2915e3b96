package com.intellij.platform.split.connection.property

/** Process-wide connection switches. */
object ConnectionState {
  @Volatile
  private var active = false

  /** Whether connection bookkeeping is on. */
  @JvmStatic
  fun isEnabled(): Boolean = true

  @JvmStatic
  fun isActive(): Boolean = active

  @JvmStatic
  fun setActive(value: Boolean) {
    active = value
  }
}
