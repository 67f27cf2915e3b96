/*
 * Hands out ProjectInfoSerializer as the kotlinx.serialization serializer for ProjectInfo values.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer

object ProjectSerializers {
  fun serializer(): KSerializer<ProjectInfo> = ProjectInfoSerializer
}
