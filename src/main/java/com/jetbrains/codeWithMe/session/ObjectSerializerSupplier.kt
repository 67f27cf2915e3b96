package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer

/** Creates a new [AnyObjectSerializer] on every call. */
private object ObjectSerializerSupplier : () -> KSerializer<Any> {
  override fun invoke(): KSerializer<Any> = AnyObjectSerializer()
}
