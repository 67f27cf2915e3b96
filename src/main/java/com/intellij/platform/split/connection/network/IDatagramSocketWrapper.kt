package com.intellij.platform.split.connection.network

import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress

/** A datagram socket whose received packets are handed to handlers by sender address. */
interface IDatagramSocketWrapper {
  val localAddress: InetSocketAddress?

  /** Hands the packets from [address] to [handler] while [lifetime] is alive. */
  fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit)

  /** Hands the packets that no address handler takes to [handler] while [lifetime] is alive. */
  fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit)

  fun send(data: ByteArray, address: InetSocketAddress)
}
