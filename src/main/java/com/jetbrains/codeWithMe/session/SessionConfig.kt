/*
 * Immutable, serializable settings for one session; only the name, project path, transport and
 * both endpoints are required, and every other field has a default.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so a payload may leave them out.
 */
@Serializable
data class SessionConfig(
  val name: String,
  val projectPath: String,
  val transport: TransportKind,
  val remoteHost: String? = null,
  val authToken: String? = null,
  val clientEndpoint: Endpoint,
  val serverEndpoint: Endpoint,
  val trusted: Boolean = false,
  val relays: List<Endpoint>? = null,
  val fallback: Endpoint? = null,
  val options: PluginInfo? = null,
  val capabilities: Set<Capability>? = null,
  val enabled: Boolean? = null,
  val label: String? = null,
  val properties: Map<String, String>? = null,
  val version: String? = null,
  val secure: Boolean? = null
) {
  /**
   * An empty companion lets extensions be declared on SessionConfig.Companion.
   */
  companion object
}
