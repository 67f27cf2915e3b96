package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer

/** Creates a new [AnyObjectSerializer] on every call. */
private object ObjectSerializerSupplier : () -> KSerializer<Any> {
  /**
   * The cast checks only KSerializer at runtime; the type argument is erased.
   */
  override fun invoke() = AnyObjectSerializer() as KSerializer<Any>
}
