package com.intellij.platform.split.connection.controlCenterTab.property

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.Duration
import kotlin.time.DurationUnit

/** A setting shown in the connection-timing tab. */
abstract class ConnectionConfigProperty<T>(val name: String) {
  abstract fun isDefault(): Boolean
  abstract fun reset()
}

/** A duration as entered: its number text and its unit. */
data class DurationEntry(val value: String, val unit: DurationUnit)

/** A duration setting: its number text and unit are edited apart. */
class ConnectionConfigDurationProperty(name: String, private val default: DurationEntry) : ConnectionConfigProperty<DurationEntry>(name) {
  val value: IProperty<String> = Property(default.value)
  val unit: IProperty<DurationUnit> = Property(default.unit)

  private val entry get() = DurationEntry(value.value, unit.value)

  override fun isDefault(): Boolean = entry == default

  override fun reset() {
    value.set(default.value)
    unit.set(default.unit)
  }

  /** Calls [handler] with the entry after each change of its number or unit. */
  fun subscribeOnChange(lifetime: Lifetime, handler: (DurationEntry) -> Unit) {
    value.change.advise(lifetime) { handler(entry) }
    unit.change.advise(lifetime) { handler(entry) }
  }
}

object ConnectionPropertyFactory {
  fun createDurationProperty(
    lifetime: Lifetime,
    name: String = "",
    defaultValue: Duration = Duration.ZERO,
    defaultUnit: DurationUnit = DurationUnit.SECONDS,
    onChange: (DurationEntry) -> Unit,
  ): ConnectionConfigDurationProperty =
    ConnectionConfigDurationProperty(name, DurationEntry(defaultValue.toLong(defaultUnit).toString(), defaultUnit))
      .also { it.subscribeOnChange(lifetime, onChange) }
}
