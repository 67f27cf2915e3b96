/*
 * Hands out SessionConfig2Serializer as the kotlinx.serialization serializer for SessionConfig2
 * values.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer

object UserSerializers {
  fun serializer(): KSerializer<SessionConfig2> = SessionConfig2Serializer
}
