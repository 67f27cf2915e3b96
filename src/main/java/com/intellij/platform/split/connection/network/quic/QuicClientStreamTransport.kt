package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.property.ClosedStatus
import com.intellij.platform.split.connection.property.ConnectingStatus
import com.intellij.platform.split.connection.property.ConnectionFailure
import com.intellij.platform.split.connection.property.DisconnectedStatus
import com.intellij.platform.split.connection.property.ObservableProperty
import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.string.printToString
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlin.time.Duration.Companion.seconds

internal class QuicClientStreamTransport(
  private val lifetime: Lifetime,
  private val localSocket: IDatagramSocketWrapper,
  private val peer: InetSocketAddress,
  private val hostName: String,
  private val idleTimeout: Duration,
) : QuicStreamTransport() {
  override val name: String = decodeString(0x4795, 0x0138, (120869425146627L and 0xffffFFFF).toInt()) + peer + ""
  
  private val myConnectionState = ObservableProperty()
  override val connected: ObservableProperty get() = myConnectionState
  
  
  private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()
  override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque()
  
  
  private val localSockAddress = getQuicheSockAddr(localSocket.localAddress!!)
  private val peerSockAddr = getQuicheSockAddr(peer)
  
  
  private val connection: PointerByReference
  
  init {
    myConnectionState.adviseWithPrev(lifetime) { prev, cur ->
      logger.info(describeTransition(prev.asNullable, cur))
    }
    
    localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes ->
      if (logger.isTraceEnabled) {
        logger.trace(name + decodeString(0xf38a, 0xfd1c, (21983835578159L and 0xffffFFFF).toInt()) + peer.printToString() + decodeString(0xf38b, 0xeb24, (21983835578159L and 0xffffFFFF).toInt()) + datagramBytes.size)
      }
      
      socketReceivedDatagrams.add(peer to datagramBytes)
      
      wakeupQueue.add(true)
    }
    localSocket.adviseOnRemainingPackets(lifetime) { address, datagramBytes ->
      if (logger.isTraceEnabled) {
        logger.trace(name + decodeString(0x4844, 0x7469, (2354332853485L and 0xffffFFFF).toInt()) + address.printToString() + decodeString(0x4849, 0x50e6, (2354332853485L and 0xffffFFFF).toInt()) + datagramBytes.size)
      }
    }
    
    wakeupQueue.add(true)
    
    connection = quicConnection()
    
    if (logger.isTraceEnabled) {
      logger.trace(name + decodeString(0x4796, 0x4a70, (120869425146627L and 0xffffFFFF).toInt()))
    }
    
    val threadInstance = thread(start = true, isDaemon = true, name = decodeString(0x4797, 0x8677, (120869425146627L and 0xffffFFFF).toInt()) + peer, priority = 10) {
      quicThread()
    }
    
    lifetime.onTermination {
      if (logger.isTraceEnabled) {
        logger.trace(name + decodeString(0x0dbb, 0x5f31, (138120330879251L and 0xffffFFFF).toInt()))
      }
      ThreadUtil.gracefullyJoinThread(threadInstance)
      myConnectionState.setIfChanged(ClosedStatus)
    }
  }
  
  companion object {
    private val shiftTable = intArrayOf(
      118, 98, 227, 79, 128, 18, 20, 230, 199, 23,
      91, 122, 54, 141, 32, 228, 200, 138, 110, 22,
      211, 30, 181, 42, 202, 65, 3, 16, 5, 238,
      13, 84, 124, 142, 67, 252, 161, 9, 46, 11,
      148, 96, 188, 58, 243, 107, 226, 209, 113, 28,
      214, 37, 245, 207, 203, 83, 134, 114, 172, 147,
      39, 106, 253, 186, 10, 2, 105, 27, 40, 31,
      201, 180, 99, 185, 221, 33, 93, 102, 15, 219,
      120, 109, 195, 121, 74, 132, 21, 156, 56, 216,
      222, 144, 164, 7, 101, 233, 215, 145, 111, 235,
      45, 24, 140, 175, 179, 154, 100, 49, 70, 158,
      62, 205, 248, 239, 231, 174, 125, 78, 29, 198,
      182, 139, 6, 63, 1, 8, 137, 152, 197, 81,
      36, 26, 136, 212, 255, 104, 133, 103, 225, 77,
      220, 48, 66, 224, 240, 150, 38, 232, 189, 126,
      4, 44, 187, 60, 59, 155, 71, 82, 167, 184,
      72, 206, 75, 191, 129, 236, 177, 250, 190, 61,
      176, 218, 119, 157, 47, 210, 130, 159, 234, 178,
      170, 165, 149, 0, 249, 12, 88, 53, 151, 247,
      17, 92, 131, 168, 57, 115, 146, 117, 244, 43,
      94, 76, 80, 213, 246, 171, 14, 242, 183, 97,
      55, 204, 95, 135, 217, 41, 19, 34, 254, 192,
      160, 69, 50, 90, 127, 85, 89, 86, 173, 223,
      193, 166, 123, 162, 196, 153, 116, 35, 229, 143,
      25, 51, 73, 52, 251, 237, 194, 241, 87, 169,
      163, 112, 64, 208, 68, 108,
    )
    private val encryptedStrings: Array<String?>
    private val decodedStrings: Array<String?>
    
    init {
      // Unpacks the encrypted string table from its two packed parts
      val strings = arrayOfNulls<String>(60)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var segmentLength = 8
      var position = -1
      var key = 29
      var firstPart = true
      while (true) {
        position++
        val chars = packed.substring(position, position + segmentLength).toCharArray()
        var j = 0
        do {
          val mask = when (j % 7) {
            0 -> 66
            1 -> 121
            2 -> 7
            3 -> 119
            4 -> 116
            5 -> 62
            else -> 93
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
          j++
        } while (j < chars.size)
        strings[count++] = String(chars).intern()
        position += segmentLength
        if (position < packedLength) {
          segmentLength = packed[position].code
          continue
        }
        if (!firstPart) break
        firstPart = false
        packed = ""
        packedLength = packed.length
        segmentLength = '!'.code
        position = -1
        key = 60
      }
      encryptedStrings = strings
      decodedStrings = arrayOfNulls(60)
    }
    
    // Decrypts an entry of the string table once and caches it
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      val index = (id xor key xor 0x2c93) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val shift = shiftTable[chars[0].code and 0xff]
        val mixed = seed xor key
        var low = (mixed and 0xff) - shift
        if (low < 0) {
          low += 256
        }
        var high = ((mixed and 0xffff) ushr 8) - shift
        if (high < 0) {
          high += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor low).toChar()
            low = (((low ushr 3) or (low shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor high).toChar()
            high = (((high ushr 3) or (high shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
  
  private fun quicConnection(): PointerByReference {
    val codeWithMeUUID = Random.nextBytes(16)
    val config = QuicheConfig()
    config.setCommonSensibleOptions(idleTimeout)
    config.setSupportedProtocols(
      arrayOf(
        decodeString(0x91ae, 0x79c4, (96658170756405L and 0xffffFFFF).toInt()),
        decodeString(0x91af, 0x0f8b, (96658170756405L and 0xffffFFFF).toInt()),
      )
    )
    return Quiche.library.quiche_connect(
      hostName,
      codeWithMeUUID,
      NativeSize(codeWithMeUUID.size.toLong()),
      localSockAddress.quicheSockAddr,
      localSockAddress.nativeSize,
      peerSockAddr.quicheSockAddr,
      peerSockAddr.nativeSize,
      config.pointer
    )
  }
  
  private fun addToSendQueue(arr: ByteArray) {
    toSendQueue.addFirst(arr)
    wakeupQueue.add(true)
  }

  private fun quicThread() {
    val memoryForSendInfoPointer = Memory(512L) // For sendInfo
    
    try {
      val byteBuffer = ByteBuffer.allocate(65536)
      val arrIsFin = ByteBuffer.allocate(1)
      
      logger.info(name + decodeString(0x88a6, 0xf1df, (133238727681086L and 0xffffFFFF).toInt()))
      while (ObservableProperty.lock(myConnectionState)) {
        if (logger.isTraceEnabled) {
          logger.trace(name + decodeString(0x88a1, 0x1778, (133238727681086L and 0xffffFFFF).toInt()) + Quiche.library.quiche_conn_timeout_as_millis(connection) + decodeString(0x88a0, 0x364f, (133238727681086L and 0xffffFFFF).toInt()))
        }
        
        var timeout = Quiche.library.quiche_conn_timeout_as_nanos(connection)
        if (timeout < 0) {
          timeout = 1.seconds.inWholeNanoseconds
        }

        wakeupQueue.poll(timeout, TimeUnit.NANOSECONDS)
        
        if (lifetime.isNotAlive || !ObservableProperty.lock(myConnectionState)) {
          logger.info(name + decodeString(0x88a3, 0x7525, (133238727681086L and 0xffffFFFF).toInt()) + myConnectionState.value + decodeString(0x88a2, 0x827e, (133238727681086L and 0xffffFFFF).toInt()) + lifetime.isAlive)
          break
        }
        

          var datagramJuice: Pair<InetSocketAddress, ByteArray>? = socketReceivedDatagrams.poll()
          while (datagramJuice != null) {
            if (logger.isTraceEnabled) {
              logger.trace(name + decodeString(0x88bd, 0x08cc, (133238727681086L and 0xffffFFFF).toInt()) + datagramJuice.first.printToString() + decodeString(0x88bc, 0xb8a5, (133238727681086L and 0xffffFFFF).toInt()) + QuicheCommon.toNativeSize(datagramJuice.second.size))
            }
            
            val recvInfo = quiche_recv_info(peerSockAddr.quicheSockAddr, peerSockAddr.size(), localSockAddress.quicheSockAddr, localSockAddress.size())
            
            val done = Quiche.library.quiche_conn_recv(connection, ByteBuffer.wrap(datagramJuice.second), QuicheCommon.toNativeSize(datagramJuice.second.size), recvInfo).toLong()
            QuicheCommon.assertQuicheError(decodeString(0x88bf, 0x7732, (133238727681086L and 0xffffFFFF).toInt()), done)

            datagramJuice = socketReceivedDatagrams.poll()
          }
          

        Quiche.library.quiche_conn_on_timeout(connection)
        
        
        if (myConnectionState.value == ConnectingStatus) {
          val isEstablished = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
          if (logger.isTraceEnabled) {
            logger.trace(name + decodeString(0x88be, 0x2bd5, (133238727681086L and 0xffffFFFF).toInt()) + isEstablished)
          }
          
          if (isEstablished) {
            myConnectionState.set(DisconnectedStatus)
          }
        }
        
        
        val isClosed = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_closed(connection))
        if (isClosed) {
          val value = myConnectionState.value
          if (value == DisconnectedStatus) {
            myConnectionState.set(ClosedStatus)
            break
          }
          else if (value == ConnectingStatus) { //Timeout
            myConnectionState.set(ConnectionFailure(QuicTimeoutException(decodeString(0x88b9, 0x327e, (133238727681086L and 0xffffFFFF).toInt()))))
            break
          }
        }
        
        if (ObservableProperty.updateValue(myConnectionState)) {
          val readable = Quiche.library.quiche_conn_readable(connection)
          try {
            val streamId = LongByReference()
            while (QuicheCommon.toBoolean(Quiche.library.quiche_stream_iter_next(readable, streamId))) {
              val recv = Quiche.library.quiche_conn_stream_recv(connection, streamId.value, byteBuffer, QuicheCommon.toNativeSize(byteBuffer.capacity()), arrIsFin).toLong()
              QuicheCommon.assertQuicheError(decodeString(0x88b8, 0x5542, (133238727681086L and 0xffffFFFF).toInt()), recv)
              if (logger.isTraceEnabled) {
                logger.trace(name + decodeString(0x88bb, 0x1867, (133238727681086L and 0xffffFFFF).toInt()) + streamId.value + " " + recv + decodeString(0x88ba, 0x1022, (133238727681086L and 0xffffFFFF).toInt()))
              }
              var array = byteBuffer.array().copyOf(recv.toInt())
              receivedQueue.add(array)
              val isFin = QuicheCommon.toBoolean(arrIsFin.get(0))
              if (isFin) {
                logger.info(name + decodeString(0x88b5, 0xe2ef, (133238727681086L and 0xffffFFFF).toInt()))
                val err = Quiche.library.quiche_conn_close(connection, QuicheCommon.toByte(true), 0, Pointer.NULL, QuicheCommon.toNativeSize(0))
                if (err < 0) {
                  logger.warn(decodeString(0x88b4, 0xc26a, (133238727681086L and 0xffffFFFF).toInt()) + QuicheCommon.getQuicheErrorName(err))
                }
                myConnectionState.set(ClosedStatus)
                break
              }
            }
          }
          finally {
            Quiche.library.quiche_stream_iter_free(readable)
          }
        }
        
        
        val isEstablished = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
        val isEarlyData = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_in_early_data(connection))
        if (logger.isTraceEnabled) {
          logger.trace(name + decodeString(0x88b7, 0x4377, (133238727681086L and 0xffffFFFF).toInt()) + isEstablished + decodeString(0x88b6, 0x8c6b, (133238727681086L and 0xffffFFFF).toInt()) + isEarlyData)
        }
        
        if (isEstablished || isEarlyData) {
          var poll = toSendQueue.poll()
          while (poll != null) {
            val sentBytes = Quiche.library.quiche_conn_stream_send(connection, 4L, poll, QuicheCommon.toNativeSize(poll.size), QuicheCommon.toByte(false)).toLong()
            if (QuicheCommon.isQuicheErrDone(sentBytes)) {
              if (logger.isTraceEnabled) {
                logger.trace(decodeString(0x88b1, 0x0e25, (133238727681086L and 0xffffFFFF).toInt()) + poll.size + "")
              }
              
              addToSendQueue(poll)
              break
            }
            QuicheCommon.assertQuicheError(decodeString(0x88b0, 0x242a, (133238727681086L and 0xffffFFFF).toInt()), sentBytes)
            if (sentBytes > poll.size) {
              throw IOException(decodeString(0x88b3, 0x50f8, (133238727681086L and 0xffffFFFF).toInt()) + sentBytes + decodeString(0x88b2, 0x0fee, (133238727681086L and 0xffffFFFF).toInt()) + poll.size + "")
            }
            if (sentBytes < poll.size) {
              if (logger.isTraceEnabled) {
                logger.trace(name + decodeString(0x888d, 0xb2b5, (133238727681086L and 0xffffFFFF).toInt()) + sentBytes + decodeString(0x888c, 0xe862, (133238727681086L and 0xffffFFFF).toInt()) + poll.size + "")
              }
              addToSendQueue(poll.copyOfRange(sentBytes.toInt(), poll.size))
              if (sentBytes == 0L) break
            }
            poll = toSendQueue.poll()
          }
        }
        
        while (true) {
          byteBuffer.rewind()
          if (logger.isTraceEnabled) {
            logger.trace(name + decodeString(0x888f, 0x3979, (133238727681086L and 0xffffFFFF).toInt()) + byteBuffer.capacity() + decodeString(0x888e, 0xa6c6, (133238727681086L and 0xffffFFFF).toInt()) + byteBuffer.printToString())
          }
          
          val sendInfo = quiche_send_info(memoryForSendInfoPointer)
          val send = Quiche.library.quiche_conn_send(connection, byteBuffer, QuicheCommon.toNativeSize(byteBuffer.capacity()), sendInfo).toLong()
          if (logger.isTraceEnabled) {
            logger.trace(name + decodeString(0x8889, 0xc8c6, (133238727681086L and 0xffffFFFF).toInt()) + send + decodeString(0x8888, 0xae7c, (133238727681086L and 0xffffFFFF).toInt()))
          }
          if (QuicheCommon.isQuicheErrDone(send)) {
            break
          }
          QuicheCommon.assertQuicheError(decodeString(0x888b, 0xd80a, (133238727681086L and 0xffffFFFF).toInt()), send)
          if (logger.isTraceEnabled) {
            logger.trace(name + decodeString(0x888a, 0xe0a6, (133238727681086L and 0xffffFFFF).toInt()) + send + decodeString(0x8885, 0xe15b, (133238727681086L and 0xffffFFFF).toInt()))
          }
          try {
            if (logger.isTraceEnabled) {
              logger.trace(name + decodeString(0x8884, 0xd712, (133238727681086L and 0xffffFFFF).toInt()) + send + decodeString(0x8887, 0x2e7b, (133238727681086L and 0xffffFFFF).toInt()) + localSocket.localAddress.printToString() + decodeString(0x8886, 0xf584, (133238727681086L and 0xffffFFFF).toInt()) + peer.printToString())
            }
            val asyncPacket = byteBuffer.array().copyOf(send.toInt())
            localSocket.send(asyncPacket, peer)
          }
          catch (e: IOException) {
            logger.warn(name + decodeString(0x8883, 0x8015, (133238727681086L and 0xffffFFFF).toInt()) + e.message, e)
          }
        }
      }
      Quiche.library.quiche_conn_free(connection)
      memoryForSendInfoPointer.clear()
      logger.info(name + decodeString(0x8882, 0x5f47, (133238727681086L and 0xffffFFFF).toInt()))
    }
    catch (ex: InterruptedException) {
      logger.info(name + decodeString(0x889d, 0xf4cb, (133238727681086L and 0xffffFFFF).toInt()))
      
      Quiche.library.quiche_conn_free(connection)
      memoryForSendInfoPointer.clear()
      logger.info(name + decodeString(0x889c, 0x1670, (133238727681086L and 0xffffFFFF).toInt()))
    }
    catch (ex: Throwable) {
      logger.warn(name + decodeString(0x889f, 0xc4ed, (133238727681086L and 0xffffFFFF).toInt()) + ex.message, ex)
      
      myConnectionState.set(ConnectionFailure(ex))
      
      Quiche.library.quiche_conn_free(connection)
      memoryForSendInfoPointer.clear()
      logger.info(name + decodeString(0x889c, 0x1670, (133238727681086L and 0xffffFFFF).toInt()))
    }
  }
  
}
