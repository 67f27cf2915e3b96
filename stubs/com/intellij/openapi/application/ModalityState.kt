// Stand-in for the host's ModalityState (which modal dialogs a UI task may run under) and its asContextElement():
// only any(), and a coroutine context element for it.
package com.intellij.openapi.application

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ModalityState private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    private val ANY = ModalityState("any")

    /** Runs under whatever dialogs are open. */
    fun any(): ModalityState = ANY
  }
}

/** The modality in a coroutine context, for the tasks the context dispatches. */
class ModalityStateElement : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<ModalityStateElement>
}

fun ModalityState.asContextElement(): CoroutineContext = ModalityStateElement()
