/*
 * Serializes untyped Kotlin values through kotlinx.serialization's JSON element tree.
 * AnyValueSerializer handles one primitive. AnyObjectSerializer recursively maps maps, iterables
 * and arrays to JsonObject and JsonArray and back. Both share toPrimitive and fromPrimitive, and
 * both refuse any non-JSON encoder or decoder with a SerializationException.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** A plain value (string, number, boolean) as a JSON primitive. */
class AnyValueSerializer : KSerializer<Any> {
  /**
   * Reuses the JsonPrimitive serializer's descriptor, so a format sees this serializer as
   * describing a JSON primitive.
   */
  override val descriptor: SerialDescriptor = JsonPrimitive.serializer().descriptor

  override fun serialize(encoder: Encoder, value: Any) = jsonEncoder(encoder).encodeJsonElement(toPrimitive(value))

  override fun deserialize(decoder: Decoder): Any = fromPrimitive(jsonDecoder(decoder).decodeJsonElement() as? JsonPrimitive
                                                                 ?: throw SerializationException("Expected a JSON primitive"))
}

/** Any tree of maps, lists and plain values as a JSON element. */
class AnyObjectSerializer : KSerializer<Any> {
  override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

  override fun serialize(encoder: Encoder, value: Any) = jsonEncoder(encoder).encodeJsonElement(toElement(value))

  override fun deserialize(decoder: Decoder): Any = fromElement(jsonDecoder(decoder).decodeJsonElement())
    ?: throw SerializationException("Unexpected null")

  /**
   * Map keys become strings through toString. For example, keys 1 and "1" both become "1", and
   * associate keeps the later entry. Null values inside maps or lists are written as JsonNull.
   */
  private fun toElement(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toElement(v) })
    is Iterable<*> -> JsonArray(value.map { toElement(it) })
    is Array<*> -> JsonArray(value.map { toElement(it) })
    else -> toPrimitive(value)
  }

  /**
   * Types are not restored exactly. An Int 5 written by toElement reads back as Long 5, objects
   * come back as maps, and arrays come back as lists.
   */
  private fun fromElement(element: JsonElement): Any? = when (element) {
    is JsonNull -> null
    is JsonObject -> element.mapValues { fromElement(it.value) }
    is JsonArray -> element.map { fromElement(it) }
    is JsonPrimitive -> fromPrimitive(element)
  }
}

private fun jsonEncoder(encoder: Encoder) = encoder as? JsonEncoder ?: throw SerializationException("JSON only")
private fun jsonDecoder(decoder: Decoder) = decoder as? JsonDecoder ?: throw SerializationException("JSON only")

/**
 * Char and Enum values are written as strings (an enum as its name), so they read back as String.
 */
private fun toPrimitive(value: Any): JsonPrimitive = when (value) {
  is String -> JsonPrimitive(value)
  is Number -> JsonPrimitive(value)
  is Boolean -> JsonPrimitive(value)
  is Char -> JsonPrimitive(value.toString())
  is Enum<*> -> JsonPrimitive(value.name)
  else -> throw SerializationException("Unsupported value of ${value::class}")
}

/**
 * Order matters. isString is checked first so the quoted text "true" stays a String. Booleans come
 * next. Long is tried before double, so 3 yields Long 3, while 3.5 fails longOrNull and yields
 * Double 3.5.
 */
private fun fromPrimitive(primitive: JsonPrimitive): Any = when {
  primitive.isString -> primitive.content
  primitive.booleanOrNull != null -> primitive.booleanOrNull!!
  primitive.longOrNull != null -> primitive.longOrNull!!
  primitive.doubleOrNull != null -> primitive.doubleOrNull!!
  else -> throw SerializationException("Unexpected JSON value ${primitive.content}")
}
