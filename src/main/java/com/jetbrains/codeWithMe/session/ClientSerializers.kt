/*
 * Hands out SessionInfoSerializer as the kotlinx.serialization serializer for SessionInfo values.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer

object ClientSerializers {
  fun serializer(): KSerializer<SessionInfo> = SessionInfoSerializer
}
