/*
 * Hands out TokenInfoSerializer as the kotlinx.serialization serializer for TokenInfo values.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer

object TokenSerializers {
  fun serializer(): KSerializer<TokenInfo> = TokenInfoSerializer
}
