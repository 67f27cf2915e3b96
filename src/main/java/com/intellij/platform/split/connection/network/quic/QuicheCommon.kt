package com.intellij.platform.split.connection.network.quic

import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import java.io.IOException
import java.net.InetSocketAddress
import java.time.Duration

internal class QuicTimeoutException(message: String) : IOException(message)

/** Conversions between the JVM and quiche's C types, and quiche's error codes. */
internal object QuicheCommon {
  private const val QUICHE_ERR_DONE = -1L

  // quiche_error, from QUICHE_ERR_DONE (-1) down
  private val errorNames = arrayOf(
    "DONE", "BUFFER_TOO_SHORT", "UNKNOWN_VERSION", "INVALID_FRAME", "INVALID_PACKET", "INVALID_STATE",
    "INVALID_STREAM_STATE", "INVALID_TRANSPORT_PARAM", "CRYPTO_FAIL", "TLS_FAIL", "FLOW_CONTROL", "STREAM_LIMIT",
    "FINAL_SIZE", "CONGESTION_CONTROL", "STREAM_STOPPED", "STREAM_RESET", "ID_LIMIT", "OUT_OF_IDENTIFIERS",
    "KEY_UPDATE", "CRYPTO_BUFFER_EXCEEDED",
  )

  fun toNativeSize(size: Int): NativeSize = NativeSize(size.toLong())

  fun toBoolean(value: Byte): Boolean = value != 0.toByte()

  fun toByte(value: Boolean): Byte = if (value) 1 else 0

  fun isQuicheErrDone(code: Long): Boolean = code == QUICHE_ERR_DONE

  fun getQuicheErrorName(code: Int): String = errorNames.getOrNull(-code - 1)?.let { "QUICHE_ERR_$it" } ?: "quiche error $code"

  /** Throws when [code], a quiche return value, is an error. */
  fun assertQuicheError(message: String, code: Long) {
    if (code < 0) throw IOException(message + ": " + getQuicheErrorName(code.toInt()))
  }
}

/** A quiche configuration (`quiche_config`) of QUIC version 1. */
internal class QuicheConfig {
  val pointer = Quiche.library.quiche_config_new(1)

  /**
   * The idle timeout and the flow-control windows of a single client stream. The peer's certificate is not
   * verified by TLS here: no trust store is configured for quiche.
   */
  fun setCommonSensibleOptions(idleTimeout: Duration) {
    with(Quiche.library) {
      quiche_config_set_max_idle_timeout(pointer, idleTimeout.toMillis())
      quiche_config_set_initial_max_data(pointer, 16L shl 20)
      quiche_config_set_initial_max_stream_data_bidi_local(pointer, 8L shl 20)
      quiche_config_verify_peer(pointer, QuicheCommon.toByte(false))
    }
  }

  /** Offers [protocols] in ALPN, in this order. */
  fun setSupportedProtocols(protocols: Array<String>) {
    val wire = protocols.flatMap { name -> name.toByteArray().let { listOf(it.size.toByte()) + it.asList() } }.toByteArray()
    val result = Quiche.library.quiche_config_set_application_protos(pointer, wire, QuicheCommon.toNativeSize(wire.size))
    QuicheCommon.assertQuicheError("quiche_config_set_application_protos", result.toLong())
  }
}

/** A `struct sockaddr_in` / `sockaddr_in6` in Linux layout, as quiche takes addresses. */
internal class QuicheSockAddr(val quicheSockAddr: Memory) {
  val nativeSize: Int get() = quicheSockAddr.size().toInt()

  fun size(): Int = nativeSize
}

internal fun getQuicheSockAddr(address: InetSocketAddress): QuicheSockAddr {
  val ip = address.address.address
  val v4 = ip.size == 4
  val memory = Memory(if (v4) 16L else 28L).apply { clear() }
  memory.setShort(0, (if (v4) 2 else 10).toShort()) // AF_INET, AF_INET6
  memory.setByte(2, (address.port ushr 8).toByte()) // port in network order
  memory.setByte(3, address.port.toByte())
  memory.write(if (v4) 4L else 8L, ip, 0, ip.size)
  return QuicheSockAddr(memory)
}
