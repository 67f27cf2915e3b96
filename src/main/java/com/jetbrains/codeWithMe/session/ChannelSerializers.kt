/*
 * Hands out ChannelInfoSerializer as the kotlinx.serialization serializer for ChannelInfo values.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer

object ChannelSerializers {
  fun serializer(): KSerializer<ChannelInfo> = ChannelInfoSerializer
}
