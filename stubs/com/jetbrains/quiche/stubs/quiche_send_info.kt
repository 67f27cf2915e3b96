// Stand-in for the generated JNA binding of quiche's `quiche_send_info` (quiche.h): filled by quiche_conn_send
// with the addresses and the time of the packet it wrote (two sockaddr_storage, each 128 bytes, 8-aligned).
package com.jetbrains.quiche.stubs

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Suppress("ClassName", "PropertyName")
@Structure.FieldOrder("from", "from_len", "to", "to_len", "at_sec", "at_nsec")
class quiche_send_info(pointer: Pointer) : Structure(pointer) {
  @JvmField var from = LongArray(16)
  @JvmField var from_len = 0
  @JvmField var to = LongArray(16)
  @JvmField var to_len = 0
  @JvmField var at_sec = 0L
  @JvmField var at_nsec = 0L
}
