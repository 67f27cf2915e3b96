/*
 * Bundles a required session key with optional strings that default to null.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization fills absent optional fields with null when decoding.
 */
@Serializable
data class SessionInfo(
  val sessionKey: String,
  val token: String? = null,
  val label: String? = null,
  val origin: String? = null,
  val salt: String? = null,
  val nonce: String? = null,
)
