/*
 * A kotlinx-serializable session configuration record whose two URI fields are encoded through
 * UriSerializer.
 */
package com.jetbrains.codeWithMe.session

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Decoding requires name, both URIs, capabilities and items; every other property falls back to
 * null when absent.
 */
@Serializable
data class SessionConfig2(
    val name: String,
    val description: String? = null,
    @Serializable(with = UriSerializer::class) val primaryUri: URI,
    @Serializable(with = UriSerializer::class) val secondaryUri: URI,
    val proxy: ProxyConfig? = null,
    val capabilities: Set<Capability>,
    val token: String? = null,
    val items: List<Item>,
    val port: Int? = null,
    val options: SessionOptions? = null,
)
