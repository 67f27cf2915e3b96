// Stand-in for the reactive framework's lifetimes (Lifetime, LifetimeDefinition, isAlive, onTermination,
// createNested, bracketIfAlive, coroutineScope): written here from this project's calls.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** A span of time that ends once; actions registered on it run in reverse order when it ends. */
open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()
  @Volatile
  internal var alive = true
    private set

  /** Runs [action] when this lifetime ends, or at once when it has already ended. */
  fun onTermination(action: () -> Unit) {
    synchronized(actions) { if (alive) { actions += action; return } }
    action()
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested ->
    onTermination { nested.terminate() }
  }

  /** Runs [opening] while the lifetime is alive and [terminationAction] when it ends; null when already ended. */
  fun <T : Any> bracketIfAlive(opening: () -> T, terminationAction: () -> Unit): T? {
    if (!alive) return null
    return opening().also { onTermination(terminationAction) }
  }

  val coroutineScope: CoroutineScope by lazy {
    CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope -> onTermination { scope.cancel() } }
  }

  internal fun doTerminate(): Boolean {
    val toRun = synchronized(actions) {
      if (!alive) return false
      alive = false
      actions.reversed().also { actions.clear() }
    }
    toRun.forEach { runCatching(it) }
    return true
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate(supportsTerminationUnderExecuting: Boolean = false): Boolean = doTerminate()
}

val Lifetime.isAlive: Boolean get() = alive
val Lifetime.isNotAlive: Boolean get() = !alive
