package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer

/** Creates a new [AnyValueSerializer] on every call. */
private object ValueSerializerSupplier : () -> KSerializer<Any> {
  /**
   * The cast checks only KSerializer at runtime; the type argument is erased.
   */
  override fun invoke() = AnyValueSerializer() as KSerializer<Any>
}
