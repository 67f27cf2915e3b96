package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer

/** Creates a new [AnyValueSerializer] on every call. */
private object ValueSerializerSupplier : () -> KSerializer<Any> {
  override fun invoke(): KSerializer<Any> = AnyValueSerializer()
}
