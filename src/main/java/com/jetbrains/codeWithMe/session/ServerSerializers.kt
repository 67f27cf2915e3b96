/*
 * Hands out ServerInfoSerializer as the kotlinx.serialization serializer for ServerInfo values.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer

object ServerSerializers {
  fun serializer(): KSerializer<ServerInfo> = ServerInfoSerializer
}
