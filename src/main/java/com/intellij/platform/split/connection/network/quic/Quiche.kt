/*
 * Declares the libquiche C functions as a JNA interface and loads the library lazily, so a missing
 * native library surfaces only when Quiche.library is first used.
 */
package com.intellij.platform.split.connection.network.quic

import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.nio.ByteBuffer

/** The libquiche functions this package calls (quiche.h of quiche 0.21; C `bool` as [Byte], `socklen_t` as [Int]). */
@Suppress("FunctionName", "LocalVariableName")
internal interface Quiche : Library {
  fun quiche_config_new(version: Int): Pointer
  /**
   * protos is the ALPN wire form, each name preceded by its length byte, as setSupportedProtocols
   * builds it.
   */
  fun quiche_config_set_application_protos(config: Pointer, protos: ByteArray, protos_len: NativeSize): Int
  fun quiche_config_set_max_idle_timeout(config: Pointer, v: Long)
  fun quiche_config_set_initial_max_data(config: Pointer, v: Long)
  fun quiche_config_set_initial_max_stream_data_bidi_local(config: Pointer, v: Long)
  fun quiche_config_verify_peer(config: Pointer, v: Byte)

  /**
   * local and peer point at sockaddr memory from getQuicheSockAddr, with its size as the length;
   * the returned handle is passed to every quiche_conn call.
   */
  fun quiche_connect(server_name: String, scid: ByteArray, scid_len: NativeSize, local: Pointer, local_len: Int,
                     peer: Pointer, peer_len: Int, config: Pointer): PointerByReference
  fun quiche_conn_recv(conn: PointerByReference, buf: ByteBuffer, buf_len: NativeSize, info: quiche_recv_info): NativeSize
  /**
   * Returns the bytes written or a negative quiche error, where QUICHE_ERR_DONE means nothing is
   * left to send.
   */
  fun quiche_conn_send(conn: PointerByReference, out: ByteBuffer, out_len: NativeSize, out_info: quiche_send_info): NativeSize
  fun quiche_conn_timeout_as_nanos(conn: PointerByReference): Long
  fun quiche_conn_timeout_as_millis(conn: PointerByReference): Long
  fun quiche_conn_on_timeout(conn: PointerByReference)
  /**
   * The Byte results here are C bools, read through QuicheCommon.toBoolean, where any nonzero
   * value is true.
   */
  fun quiche_conn_is_established(conn: PointerByReference): Byte
  fun quiche_conn_is_in_early_data(conn: PointerByReference): Byte
  fun quiche_conn_is_closed(conn: PointerByReference): Byte
  fun quiche_conn_close(conn: PointerByReference, app: Byte, err: Long, reason: Pointer?, reason_len: NativeSize): Int
  /**
   * The returned iterator is released with quiche_stream_iter_free.
   */
  fun quiche_conn_readable(conn: PointerByReference): Pointer
  fun quiche_stream_iter_next(iter: Pointer, stream_id: LongByReference): Byte
  fun quiche_stream_iter_free(iter: Pointer)
  /**
   * fin receives the C bool that marks the stream's end.
   */
  fun quiche_conn_stream_recv(conn: PointerByReference, stream_id: Long, out: ByteBuffer, buf_len: NativeSize, fin: ByteBuffer): NativeSize
  fun quiche_conn_stream_send(conn: PointerByReference, stream_id: Long, buf: ByteArray, buf_len: NativeSize, fin: Byte): NativeSize
  fun quiche_conn_free(conn: PointerByReference)

  companion object {
    /** libquiche, taken by JNA from the classpath (jetty-quiche-native ships it per platform). */
    val library: Quiche by lazy { Native.load("quiche", Quiche::class.java) }
  }
}
