/*
 * Describes a product by name, vendor, checksum, feature set and optional mirrors, note and
 * fallback URL; url and signature are still filled in but fail compilation when referenced.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * mirrors, note and fallbackUrl have null defaults, so the generated serializer accepts input that
 * omits them.
 */
@Serializable
data class ProductDescriptor(
  val name: String,
  val vendor: String,
  @Deprecated(message = "Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val url: String,
  val checksum: String?,
  @Deprecated(message = "Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val signature: String?,
  val features: Set<Capability>,
  val mirrors: List<Item>? = null,
  val note: String? = null,
  val fallbackUrl: String? = null
)
