/*
 * Hands out ProductDescriptorSerializer as the kotlinx.serialization serializer for
 * ProductDescriptor values.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer

object SessionSerializers {
  fun serializer(): KSerializer<ProductDescriptor> = ProductDescriptorSerializer
}
