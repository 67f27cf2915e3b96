// Stand-in for the generated JNA binding of quiche's `quiche_recv_info` (quiche.h): where a received packet
// came from and where it arrived, handed to quiche_conn_recv.
package com.jetbrains.quiche.stubs

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Suppress("ClassName", "PropertyName")
@Structure.FieldOrder("from", "from_len", "to", "to_len")
class quiche_recv_info(
  @JvmField var from: Pointer?,
  @JvmField var from_len: Int,
  @JvmField var to: Pointer?,
  @JvmField var to_len: Int,
) : Structure()
