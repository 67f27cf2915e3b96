/*
 * Checks how ConnectionStateHolder treats emitted ConnectionStateKind values, using a Holder
 * subclass that records each state passed to applyState. The holder runs on an Unconfined scope
 * whose exception handler collects uncaught failures. emitAll pauses between emissions so each
 * state is handled before the next. Refused and invalid steps are read from the SEVERE records of
 * the log named after the holder's companion class.
 */
package com.intellij.platform.split.connection.state

import com.intellij.platform.split.connection.property.captureLog
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.*
import kotlinx.coroutines.*
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ConnectionStateHolderTest {
  private val failures = CopyOnWriteArrayList<Throwable>()
  private val applied = CopyOnWriteArrayList<ConnectionStateKind>()
  /**
   * SupervisorJob keeps one failing child from cancelling the rest, and the handler stores any
   * uncaught failure in failures for the assertions.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined + CoroutineExceptionHandler { _, e -> failures += e })

  /** Stands in for the host: records what it is asked to apply. */
  private inner class Holder : ConnectionStateHolder(scope) {
    override val tag = "test"
    override suspend fun applyState(state: ConnectionStateKind) { applied += state }
    override suspend fun shutdown(exitCode: Int, message: String?) {}
  }

  /**
   * 50 ms after each emission and 100 ms at the end give the holder time to apply every state
   * before the test reads applied; the tests rely on these waits being long enough.
   */
  private fun Holder.emitAll(vararg states: ConnectionStateKind) = runBlocking {
    states.forEach { emitState(it); delay(50) }
    delay(100)
  }

  @Test
  fun `allowed states reach applyState in order`() {
    val holder = Holder()
    holder.emitAll(Connecting, Connected, Closed)
    // NotConnected comes first although it was never emitted: it is the holder's starting state,
    // handed to applyState.
    assertEquals(listOf(NotConnected, Connecting, Connected, Closed), applied)
    assertEquals(Closed, runBlocking { holder.getCurrentState() })
  }

  @Test
  fun `a repeated state is dropped`() {
    val holder = Holder()
    holder.emitAll(Connecting, Connecting, Connected, Connected)
    // Each repeated state is dropped, so the two pairs become one Connecting and one Connected.
    assertEquals(listOf(NotConnected, Connecting, Connected), applied)
  }

  @Test
  fun `going back to NotConnected or leaving Terminated is refused, and later states are still checked`() =
    captureLog(ConnectionStateHolder.Companion::class.java.name, Level.SEVERE) { errors ->
      val back = Holder()
      back.emitAll(Connecting, NotConnected, Connected)
      // Going back to NotConnected is refused with one logged error, yet the following Connected
      // is still checked and applied.
      assertEquals(listOf(NotConnected, Connecting, Connected), applied)
      assertTrue(errors.single().contains("NotConnected"), errors.single())

      applied.clear()
      val terminated = Holder()
      terminated.emitAll(Connecting, Terminated, Connected)
      // Once Terminated, the following Connected is refused, adding a second error that names
      // Terminated.
      assertEquals(listOf(NotConnected, Connecting, Terminated), applied)
      assertEquals(2, errors.size)
      assertTrue(errors.last().contains("Terminated"), errors.last())
      // Refusals are only logged: nothing escaped to the scope's exception handler.
      assertEquals(emptyList(), failures)
    }

  @Test
  fun `an invalid step is logged as an error and still applied`() = captureLog(ConnectionStateHolder.Companion::class.java.name, Level.SEVERE) { errors ->
    val holder = Holder()
    holder.emitAll(Connected)
    // NotConnected straight to Connected is logged as invalid but still reaches applyState.
    assertEquals(listOf(NotConnected, Connected), applied)
    assertTrue(errors.single().startsWith("invalid connection state transition: NotConnected -> Connected"), errors.single())
  }
}
