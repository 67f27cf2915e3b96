/*
 * Declares serializable data classes for builds, runtime and plugin info, endpoints, proxies,
 * channels, projects, servers and tokens. It also provides a serializer that writes a URI as its
 * string, and top-level serializer values for several session types. Properties declared with a
 * default of null may be absent from decoded input.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.net.URI

@Serializable
data class Build(val number: String, val url: String? = null)

@Serializable
data class JreInfo(val version: String, val build: Build? = null)

@Serializable
data class PluginInfo(val ids: List<String>)

@Serializable
data class Capability(val id: String)

@Serializable
data class Item(val name: String, val url: String? = null)

/**
 * kotlinx.serialization encodes enum constants by name, so QUIC is written as "QUIC".
 */
@Serializable
enum class TransportKind { SOCKET, QUIC, TURN }

@Serializable
data class Endpoint(val host: String, val port: Int)

@Serializable
data class ProxyConfig(val endpoint: Endpoint, val user: String? = null)

@Serializable
data class SessionOptions(val properties: Map<String, String>)

@Serializable
data class ChannelInfo(val id: String, val endpoint: Endpoint? = null)

@Serializable
data class ProjectInfo(val name: String, val path: String)

@Serializable
data class ServerInfo(val name: String, val endpoint: Endpoint)

@Serializable
data class TokenInfo(val token: String, val expires: Long? = null)

/** Writes a [URI] as its string form. */
object UriSerializer : KSerializer<URI> {
  /**
   * Described as a primitive string, so a URI is written as a single string value rather than as
   * an object.
   */
  override val descriptor = PrimitiveSerialDescriptor("java.net.URI", PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: URI) = encoder.encodeString(value.toString())
  /**
   * The URI constructor throws URISyntaxException on malformed text, and that exception escapes
   * deserialize.
   */
  override fun deserialize(decoder: Decoder): URI = URI(decoder.decodeString())
}

/**
 * Each serializer is taken once, when the file's top-level values initialise, from the
 * serializer() that the plugin generates for its class.
 */
val SessionInfoSerializer: KSerializer<SessionInfo> = SessionInfo.serializer()
val ProductDescriptorSerializer: KSerializer<ProductDescriptor> = ProductDescriptor.serializer()
val SessionConfig2Serializer: KSerializer<SessionConfig2> = SessionConfig2.serializer()
val ChannelInfoSerializer: KSerializer<ChannelInfo> = ChannelInfo.serializer()
val ProjectInfoSerializer: KSerializer<ProjectInfo> = ProjectInfo.serializer()
val ServerInfoSerializer: KSerializer<ServerInfo> = ServerInfo.serializer()
val TokenInfoSerializer: KSerializer<TokenInfo> = TokenInfo.serializer()
