/*
 * Checks ObservableProperty's transition rules for connection states across the value setter,
 * setIfChanged, trySet and resetValue. It also checks what the change signal, advise and asFlow
 * report. The tests pin which transitions are kept, silently ignored, refused with false or
 * thrown, and which of them fire change.
 */
package com.intellij.platform.split.connection.property

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import org.junit.jupiter.api.Test
import kotlin.test.*

class ObservablePropertyTest {
  private val lifetime = LifetimeDefinition()

  // Collects every state fired by change for the whole test lifetime. As the reset test shows,
  // change does not replay the value the property already holds.
  private fun ObservableProperty.fired() = mutableListOf<PropertyState>().also { list -> change.advise(lifetime) { list += it } }

  @Test
  fun `a value set from unset is kept and fired, later sets follow the transition table`() {
    val property = ObservableProperty()
    val fired = property.fired()
    property.value = ConnectedStatus
    assertEquals(ConnectedStatus, property.value)
    val failure = ConnectionFailure(Exception("x"))
    property.value = failure
    // Setting ClosedStatus after a failure neither throws nor fires. The value stays the very same
    // failure instance, and only two states were fired.
    property.value = ClosedStatus // ignored after a pending value
    assertSame(failure, property.value)
    assertEquals(listOf(ConnectedStatus, failure), fired)
  }

  @Test
  fun `setIfChanged works only from unset or reset`() {
    val property = ObservableProperty()
    // Traced: unset to ConnectedStatus returns true and ConnectedStatus to ClosedStatus returns
    // true, but ClosedStatus back to ConnectedStatus returns false and the value stays
    // ClosedStatus.
    assertTrue(property.setIfChanged(ConnectedStatus))
    assertTrue(property.setIfChanged(ClosedStatus))
    assertFalse(property.setIfChanged(ConnectedStatus))
    assertEquals(ClosedStatus, property.value)
  }

  @Test
  fun `a forbidden transition throws with its message, trySet does not`() {
    val property = ObservableProperty()
    property.value = ConnectionFailure(Exception())
    val e = assertFailsWith<IllegalStateException> { property.value = ConnectedStatus }
    assertTrue(e.message!!.startsWith("forbidden transition from ConnectionFailure"), e.message)
    // After a failure, even UnsetState is refused by the setter; resetValue is the way back to
    // unset.
    assertFailsWith<IllegalStateException> { property.value = UnsetState }
    // trySet reports the same forbidden transition by returning false instead of throwing.
    assertFalse(property.trySet(ConnectedStatus))
    val open = ObservableProperty()
    assertTrue(open.trySet(ConnectedStatus) && ObservableProperty.isConnected(open) && ObservableProperty.isOpen(open))
    open.trySet(ClosedStatus)
    assertFalse(ObservableProperty.isOpen(open))
  }

  @Test
  fun `resetValue fires nothing, advise hands the current value then the changes`() {
    val property = ObservableProperty()
    property.value = ConnectedStatus
    val fired = property.fired()
    // Reset goes to UnsetState without firing change, so the earlier listener sees nothing.
    property.resetValue()
    assertEquals(UnsetState, property.value)
    assertEquals(emptyList(), fired)
    val advised = mutableListOf<PropertyState>()
    property.advise(lifetime) { advised += it }
    property.value = ClosedStatus
    // Unlike change, advise hands over the current UnsetState first and then each later value.
    assertEquals(listOf(UnsetState, ClosedStatus), advised)
  }

  @Test
  fun `asFlow emits the changes`() = runBlocking {
    val property = ObservableProperty()
    // Starting undispatched on Unconfined subscribes before the first set, so neither change is
    // missed; take(2) ends the flow after two values.
    val collected = async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { property.asFlow().take(2).toList() }
    property.value = ConnectedStatus
    property.value = ClosedStatus
    assertEquals(listOf(ConnectedStatus, ClosedStatus), withTimeout(5000) { collected.await() })
  }
}
