/*
 * Runs one client-side QUIC connection over a shared datagram socket on a dedicated thread, moving
 * bytes between blocking queues and the native quiche library. The init block subscribes to the
 * peer's datagrams, creates the native connection, starts the loop thread, and on lifetime
 * termination joins that thread and marks the state closed. Each loop pass waits on wakeupQueue
 * for up to quiche's timer, feeds queued datagrams to quiche, updates the connection state, drains
 * readable streams into receivedQueue, writes toSendQueue chunks to stream 4 and flushes outgoing
 * packets to the peer. The loop thread writes myConnectionState, and so does the termination
 * handler. Log and error texts come from a string table in the companion object, decoded on first
 * use.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.property.ClosedStatus
import com.intellij.platform.split.connection.property.ConnectingStatus
import com.intellij.platform.split.connection.property.ConnectionFailure
import com.intellij.platform.split.connection.property.ConnectedStatus
import com.intellij.platform.split.connection.property.ObservableProperty
import com.intellij.platform.split.connection.socket.stateChangeMessage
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

/**
 * The lifetime bounds the socket subscriptions and the loop thread, and idleTimeout goes into the
 * quiche config.
 */
internal class QuicClientStreamTransport(
  private val lifetime: Lifetime,
  private val localSocket: IDatagramSocketWrapper,
  private val peer: InetSocketAddress,
  private val hostName: String,
  private val idleTimeout: Duration,
) : QuicStreamTransport() {
  /**
   * Prefix for every log line of this transport, so lines from several peers can be told apart.
   */
  override val name: String = decodeString(0x4795, 0x0138, (120869425146627L and 0xffffFFFF).toInt()) + peer
  
  /**
   * State machine seen in this code: ConnectingStatus moves to ConnectedStatus, ClosedStatus or
   * ConnectionFailure, and the loop runs only while ObservableProperty.isOpen accepts the value.
   */
  private val myConnectionState = ObservableProperty()
  override val connected: ObservableProperty get() = myConnectionState
  
  
  /**
   * Filled on the socket's callback thread and drained only by the loop thread. The address in
   * each pair is always peer, because only the peer-specific callback adds to it.
   */
  private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()
  /**
   * Each element is a copy of one stream read, because the loop reuses its read buffer.
   */
  override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  /**
   * Consumed from the front. A chunk that could not be sent in full is pushed back to the front,
   * so stream byte order is kept.
   */
  override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  /**
   * Only a signal: the loop discards the Boolean, and each token cuts short one wait.
   */
  override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque()
  
  
  /**
   * The socket must already have a local address when this object is built, otherwise the !!
   * throws here.
   */
  private val localSockAddress = getQuicheSockAddr(localSocket.localAddress!!)
  private val peerSockAddr = getQuicheSockAddr(peer)
  
  
  /**
   * Assigned in init, after the socket subscriptions are in place and before the thread starts, so
   * the loop always sees a live connection.
   */
  private val connection: PointerByReference
  
  init {
    // Logs every transition together with the previous value.
    myConnectionState.adviseWithPrev(lifetime) { prev, cur ->
      logger.info(stateChangeMessage(prev.asNullable, cur))
    }
    
    // Only datagrams from peer reach quiche. The wakeup token makes the loop's poll return at once
    // instead of waiting out quiche's timer.
    localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes ->
      if (logger.isTraceEnabled) {
        logger.trace(name + decodeString(0xf38a, 0xfd1c, (21983835578159L and 0xffffFFFF).toInt()) + peer.printToString() + decodeString(0xf38b, 0xeb24, (21983835578159L and 0xffffFFFF).toInt()) + datagramBytes.size)
      }
      
      socketReceivedDatagrams.add(peer to datagramBytes)
      
      wakeupQueue.add(true)
    }
    // Datagrams from any other address are only traced and then dropped.
    localSocket.adviseOnRemainingPackets(lifetime) { address, datagramBytes ->
      if (logger.isTraceEnabled) {
        logger.trace(name + decodeString(0x4844, 0x7469, (2354332853485L and 0xffffFFFF).toInt()) + address.printToString() + decodeString(0x4849, 0x50e6, (2354332853485L and 0xffffFFFF).toInt()) + datagramBytes.size)
      }
    }
    
    // Initial token, so the first pass does not block and can flush the packets quiche_connect
    // prepared.
    wakeupQueue.add(true)
    
    connection = quicConnection()
    
    if (logger.isTraceEnabled) {
      logger.trace(name + decodeString(0x4796, 0x4a70, (120869425146627L and 0xffffFFFF).toInt()))
    }
    
    // A daemon thread does not keep the JVM alive, and priority 10 is Thread.MAX_PRIORITY.
    val threadInstance = thread(start = true, isDaemon = true, name = decodeString(0x4797, 0x8677, (120869425146627L and 0xffffFFFF).toInt()) + peer, priority = 10) {
      quicThread()
    }
    
    // The loop sees termination through lifetime.isNotAlive after its wait returns. The state is
    // set to closed only after the join, and setIfChanged rather than set is used because the loop
    // may have already stored ClosedStatus.
    lifetime.onTermination {
      if (logger.isTraceEnabled) {
        logger.trace(name + decodeString(0x0dbb, 0x5f31, (138120330879251L and 0xffffFFFF).toInt()))
      }
      ThreadUtil.gracefullyJoinThread(threadInstance)
      myConnectionState.setIfChanged(ClosedStatus)
    }
  }
  
  companion object {
    /**
     * Exactly 256 entries, so the index chars[0].code and 0xff in decodeString is always in range.
     */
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
    /**
     * Parallel arrays of the same size: encryptedStrings holds the unpacked entries, and
     * decodedStrings caches each entry once it is decoded.
     */
    private val encryptedStrings: Array<String?>
    private val decodedStrings: Array<String?>
    
    /**
     * Each segment is preceded by one char giving its length, except the first, whose length is
     * set in code. Every char is XORed with key xor a mask chosen by its position modulo 7.
     */
    init {
      // Unpacks the encrypted string table from its two packed parts
      val strings = arrayOfNulls<String>(60)
      var count = 0
      var packed = "rI7GD\u000emr"
      var packedLength = packed.length
      var segmentLength = 8
      // Starting at -1 lets position++ at the loop head skip the length char, which position
      // points at after each segment.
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
        // Example: the first part is 8 chars long and its first segment length is 8, so position
        // becomes 8 = packedLength and control moves to the second part.
        if (position < packedLength) {
          segmentLength = packed[position].code
          continue
        }
        if (!firstPart) break
        firstPart = false
        // The second part uses its own key, and its first segment length is set to '!'.code, which
        // is 33.
        packed = "Sh\u0016fe/LSh\u0016fe/LSh\u0016fe/LSh\u0016fe/LSh\u0016fe\u0001S\u0001S\u0001S\u00165Y`tc\u00adL\u00eddc\u00d2\u00c0\u00b8 F\u00f2a\u0019n\u00fc\u00ee{\u0014W\u00a4\u0000<N\u0000g\u00fe8Mq\u00ac\u00e7=\u0094\u00a4;\u00ca`\u00ac\u0017 \u0098\u00c2L7\u00aa\u00c6\r5\u007f\u00f8C\u00faL\u00e9\u00e0\u0094R\u00d0\u00af9\u0013\u00ec\u000c\u000f\u00e0d\u00e86\u001f7:\u00ee_\u00b2U\u000c\u00a6\u00aaQ\u00a1\u00906\u00e3\u001ft\u00fb\u00e1\u00c2\u0001S\u0010h\u00c5\u00f0\u0017\u00b9\u0089\u0002\u00a2D;;4\u0084\u00d7\u00f7\r\u0017\u0004\u00c8e\u00b1\r\u00afg\u0095]\u0017~u\u0088\u00acjA\u00f4\\\u0090O\u00c6!J\u0003\u001aM\u00e0\u001a|\u008bj\u00d3\u00e2\u00ae\u0010=H\u00d0\u0015yV\u0002QbP]\u008b\u009e\u00c3\u00bdm\u00cdfL\u0011w&W\u00a0\u00e4\u00a1T\u009d\u00c2\u00a7\u0013\u0093-\u008d\u00baZJ\u001dn\u00814\u0085\u00b8\u0084\u0098\u00d2\u00c0\u00da\u0088W\u00f9h\u0005M\u0011\u00d6!,sQV\u00b3\u008f\u000f_\u00d8w\u0007_\u00eb\u00c5\u00d3\u00f00c\u0017\u00fd\u0089}j\u00acL\u00c7\u001dJ6F\u0015r\u001b/\u00b5>\u008b\u00ad\u00d9\u00fc\$s\u0018h\u00f7\u00bc\u0016\u0091y\u00dam<qB\u00adt`\u00cc\u00fdL\u001b4\$\u0096\u00bbHKF5Y\u00e1\u00e9\u00b7\u00bf\u0019\u0098\u00bc\u0006\u00ae\u00e6\u00f2+%\u0094!C\u00b7C\u00dd\u0013\u00d9\u00bf\u0008X\u0016m\u00d4\u00e2\u00c3\u00f2\u00dbQ\u0095_\u000c\u00bd\u00fb\u00d3v\u00e0\\n\u00ea\u0082\u00a8\u0090<dH\u00a0\r'w\u00c0O4\u00bd%\u00b0B\u00bf\u00cb\u00d3\u001a\u00b8\u00c3\u00c0\u00e6\u001e`\u00d4\u00ce\u00c1\u00da9\u0009\u00b3\u0093\u00e3}\u00af\u0014]\u00d3]\u00d3\u00ecGDQ\u00e9\u00fc\u00e6\u00a2\u00b6\u00fc\u009f\u0080\u001f\u0013\u009eX(\u00a9w\u00f3\u00eb\u00ceB\u00e8\u00fa\u0090\u0087*\u00a1\u00b3\u009d1\u00f1\u0006\u0011\u00c0\u008b\u00a1m\u00d61\n\u00fc\u00f4g\nns\u00be\u00c3\u000eK\u00c2z1\u0098\u00d3\u00ab\u0006\u001f\u0011\u00dbs\u008d\u00c7\u00f6\u00b6Ut\u00dc\u0087\u00fd\u00f8\u00e3W\u0097+\u00d7\u000e\\D\u00ab\u0081\u00a7\u009f\u00c0\u00adQKh%xv\u001c\u000c\u008do0O\$\u00c7\u0086\u009f\u00db\u0009\u00a2u\u001d\u0001\u0013\u000e\u0092\u008e\u0009\u0099\u0082Tp\u0083\u00dc\u00df\u00af\u00a5\u00bcJ\u00d5\u00cfP\u000em\u00f1\u000e`\u0092\u00ff\u001b\u0086\u0098\u0008\u0088/\u0089E\u000emw\u0095H&C\u00e9\u0097fC\u00b3k\u00ddh%>\u00b0\u0001IO\u001a\u00d1\u0012\u00cc\u00eb\u00de?\u0012\u00c7=\u0013\u00ba\u00eb\u001a\u00f3\u00e3\u009bT\u00ca\u00d5L\u007fMn)\u00b3\u009b\u0003+\u0081\u00a8d\u001e\u0003H\u00a2RWK\u00b8\u00fd\u00a5*\u00bb\u0096\u00ccz\u00c8\u00b9\u00b0p+\u00d6\u00dc\u0097_\u0085\u0086\u00dax\u0012\u0010\u00ae4\u00c9\u00c4\u00fb\u00c3|y\u00dd\u00bb\u0009\u00e2.\u008f~Y\u009e\u00ddz\u00fcrG\u00f7\u00a5:\u00c38\u001c\u00f9\u0002\u00a3B\u00cb\u0019\u00b1T\u00f5\u00e9\u008d\u00fa\u00db\u0099y\u0017\u008a\u0080\u00c87{p&\u00e6^\u00ab\u0004\u00c5\\\u000e\u00ca-t\u00deth\u00ce\u00f9\u00ec\u00a5\u0099\u00f4\u009b\$\u00f1Nv\u00e56f\u00f52\u0094\u00da%\u00e3\u00d8\u0016\u00db\u00f7\u001f\u00a4\u009e\u0092\u00c1\u00e3\u00111\u00f6^\u00b3A\u0093\u00a3\u00dajn\u0001\u00df\$\u0002\u00f9\u00be\u008a\u0008rD\u00e4\u00c2\u00ebQV|\u00e7\u00ac\u00b3\u000b\u00e7\u00abM\u00d6\u00c6\u00fb\u0091S\u00c5\u00e8\u008ff\u00e7\u0014\u0002\u0089Pd\u00ee\u0009-\u00ec\u009a/43!\u0080\u00a4\u001c\u0006\u00d38\u00c8\u001e\u00ca\u0087\r\u00a3\u00ffL\u00b1\u000e\u00a2/\u00ecb\u00d3\u00e0\u008b5\u0007s\u009c8\u00e5\u00ab=\u0015\u00dd&\u0018cK&\u0014\\\u00bd\u00dd\r\u00c2qc^\u00a7`\\H\u0007\u00a0\u0017\u00e2\u0005\u009e\u00fb\u00d0~H[\u00bb\u00fex\u000c\u00b48\u00db\u00c3\u000c\u0015\u00eb\n4^j\u000b\u00b3\u00ac\u00c7k\u00f1l\$Zx\u00fdN\u000c\u0003\u001a\u00c9\u00fa%\u00bd%\u00e6\u008cu\u00df\u00b5\n7\u00df\u001cY\u00df\u00edY\u0005a\u00d7\u000c\\`\"\u00b5XT\u008a\u00cfn\u00c8\u007f\u0094\u0004s\u00f5\u00d1\u0087\u0001S\u0001S\u001bbz\u00a3\u00e9\u0098wZU\u00cb\u00c2\u00d1\u00ad\u00a0\u009cYW\\\u0080\u00a0F9\u00ebh\u00e3\u009c\u00a0\"#a\u00c2\u00d1\u00f7\u009d\u0095\u0086!\u00d4^4 \u00c0\u00bc\n\u0086\u00b4\u00d6q{\r0\$4\u00a7\u0014\u00f9\u007f+\$T1j\u0014\u0088\u0014\u0013\u00d7\u009fUT\u00c1\u00bf\u00ab\u00f3\u0000\u00d7\u001fW\u0003o@UD\u009e}\u0012!\u00ac\u00ce=\u0097 \\\u00fa_\u00cd\u009d\u00bcz:'\u00e1Ir\u00162f\u009e^\u00ce\u001c\u00f1\u00e2\u001b \u0080v\u00d6\u00cbjUzhA\u00e3\u00b3\u008a\u0001S\u0001S\u0001S\u0006\u00eb\u0091\u00c8\u00ca\u008d\u00db\r%\u00ccJ\u00d2\u00fbt\u008b\u009c\u0085X\u00b9u1\u0001S\u0001S#;\u00d0\u00c5~\u00dbV\u0008\u00ee\u0081\u00e9\u0099P\u008f\u00c0S'[V\u00e6\u0015\u00f8\u00033-\u00c4\u0091H\u00ba'\u0012\u00ca\u00ec\u0011\u00d7_%\u0011\u00d4\u00c74P\u00cc\u00bc\u0007i5.%\u00e4ad\u00c9\u009d\u0012Fy\u00d2\u009b\u00c1\u0090\u00cb\u001e\u0091T@|\u00b9\u00d1T\u00d9\u00e2X\u0098"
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
        // Both key bytes are wrapped back into 0..255. For example, a low byte of 10 with a shift
        // of 20 gives -10, and that becomes 246.
        var low = (mixed and 0xff) - shift
        if (low < 0) {
          low += 256
        }
        var high = ((mixed and 0xffff) ushr 8) - shift
        if (high < 0) {
          high += 256
        }
        // Even positions use the low byte and odd positions the high byte. After each char, its
        // byte is rotated right by 3 within 8 bits (0x01 becomes 0x20) and XORed with the decoded
        // char, so every output depends on the chars before it.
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
        // Later calls with the same index skip decoding and return this cached string.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
  
  private fun quicConnection(): PointerByReference {
    // Random 16 bytes passed to quiche_connect as the source connection ID.
    val codeWithMeUUID = Random.nextBytes(16)
    val config = QuicheConfig()
    config.setCommonSensibleOptions(idleTimeout)
    // The two strings are the application protocols offered during the handshake.
    config.setSupportedProtocols(
      arrayOf(
        decodeString(0x91ae, 0x79c4, (96658170756405L and 0xffffFFFF).toInt()),
        decodeString(0x91af, 0x0f8b, (96658170756405L and 0xffffFFFF).toInt()),
      )
    )
    // hostName is the server name for the TLS handshake. The native connection returned here is
    // freed by quicThread on each of its exit paths.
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
  
  /**
   * addFirst puts a returned chunk or remainder ahead of chunks queued later. The token makes the
   * next loop pass retry without waiting for quiche's timer.
   */
  private fun addToSendQueue(arr: ByteArray) {
    toSendQueue.addFirst(arr)
    wakeupQueue.add(true)
  }

  /**
   * Sole owner of the native connection after init. Each exit path, whether normal, interrupted or
   * failed, calls quiche_conn_free and clears the send-info memory.
   */
  private fun quicThread() {
    // Reused for every quiche_send_info in the flush loop, rather than allocating per packet.
    val memoryForSendInfoPointer = Memory(512L) // For sendInfo
    
    try {
      // Shared by stream reads and packet writes, so one stream read returns at most 65536 bytes.
      val byteBuffer = ByteBuffer.allocate(65536)
      // One-byte out-parameter that quiche sets when a stream read reaches the end of the stream.
      val arrIsFin = ByteBuffer.allocate(1)
      
      logger.info(name + decodeString(0x88a6, 0xf1df, (133238727681086L and 0xffffFFFF).toInt()))
      while (ObservableProperty.isOpen(myConnectionState)) {
        if (logger.isTraceEnabled) {
          logger.trace(name + decodeString(0x88a1, 0x1778, (133238727681086L and 0xffffFFFF).toInt()) + Quiche.library.quiche_conn_timeout_as_millis(connection) + decodeString(0x88a0, 0x364f, (133238727681086L and 0xffffFFFF).toInt()))
        }
        
        // quiche reports UINT64_MAX when no timer is armed, and as a Java long that reads as
        // negative, so the wait falls back to one second.
        var timeout = Quiche.library.quiche_conn_timeout_as_nanos(connection)
        if (timeout < 0) {
          timeout = 1.seconds.inWholeNanoseconds
        }

        // Returns early when a datagram, a send request or the initial token arrives. One poll
        // takes only one token, so extra tokens make the following passes skip waiting.
        wakeupQueue.poll(timeout, TimeUnit.NANOSECONDS)
        
        // Rechecked after the wait, because termination or a state change may have happened while
        // blocked.
        if (lifetime.isNotAlive || !ObservableProperty.isOpen(myConnectionState)) {
          logger.info(name + decodeString(0x88a3, 0x7525, (133238727681086L and 0xffffFFFF).toInt()) + myConnectionState.value + decodeString(0x88a2, 0x827e, (133238727681086L and 0xffffFFFF).toInt()) + lifetime.isAlive)
          break
        }
        

          // Drains every queued datagram before running timers. The receive info always names peer
          // as source and the local socket as destination.
          var datagram: Pair<InetSocketAddress, ByteArray>? = socketReceivedDatagrams.poll()
          while (datagram != null) {
            if (logger.isTraceEnabled) {
              logger.trace(name + decodeString(0x88bd, 0x08cc, (133238727681086L and 0xffffFFFF).toInt()) + datagram.first.printToString() + decodeString(0x88bc, 0xb8a5, (133238727681086L and 0xffffFFFF).toInt()) + QuicheCommon.toNativeSize(datagram.second.size))
            }
            
            val recvInfo = quiche_recv_info(peerSockAddr.quicheSockAddr, peerSockAddr.size(), localSockAddress.quicheSockAddr, localSockAddress.size())
            
            val done = Quiche.library.quiche_conn_recv(connection, ByteBuffer.wrap(datagram.second), QuicheCommon.toNativeSize(datagram.second.size), recvInfo).toLong()
            // A negative result from quiche_conn_recv is handed to assertQuicheError. Any
            // throwable from there ends the loop through the last catch.
            QuicheCommon.assertQuicheError(decodeString(0x88bf, 0x7732, (133238727681086L and 0xffffFFFF).toInt()), done)

            datagram = socketReceivedDatagrams.poll()
          }
          

        // Called on every pass, not only after the timer expires.
        Quiche.library.quiche_conn_on_timeout(connection)
        
        
        // The only path to ConnectedStatus: the handshake completes while the state is still
        // connecting.
        if (myConnectionState.value == ConnectingStatus) {
          val isEstablished = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
          if (logger.isTraceEnabled) {
            logger.trace(name + decodeString(0x88be, 0x2bd5, (133238727681086L and 0xffffFFFF).toInt()) + isEstablished)
          }
          
          if (isEstablished) {
            myConnectionState.set(ConnectedStatus)
          }
        }
        
        
        // A close after connecting is a normal ClosedStatus. A close while still connecting is
        // reported as a timeout failure. For any other state the loop simply continues.
        val isClosed = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_closed(connection))
        if (isClosed) {
          val value = myConnectionState.value
          if (value == ConnectedStatus) {
            myConnectionState.set(ClosedStatus)
            break
          }
          else if (value == ConnectingStatus) { //Timeout
            myConnectionState.set(ConnectionFailure(QuicTimeoutException(decodeString(0x88b9, 0x327e, (133238727681086L and 0xffffFFFF).toInt()))))
            break
          }
        }
        
        // Each readable stream is read once per pass, up to the buffer size.
        if (ObservableProperty.isConnected(myConnectionState)) {
          val readable = Quiche.library.quiche_conn_readable(connection)
          try {
            val streamId = LongByReference()
            while (QuicheCommon.toBoolean(Quiche.library.quiche_stream_iter_next(readable, streamId))) {
              val recv = Quiche.library.quiche_conn_stream_recv(connection, streamId.value, byteBuffer, QuicheCommon.toNativeSize(byteBuffer.capacity()), arrIsFin).toLong()
              QuicheCommon.assertQuicheError(decodeString(0x88b8, 0x5542, (133238727681086L and 0xffffFFFF).toInt()), recv)
              if (logger.isTraceEnabled) {
                logger.trace(name + decodeString(0x88bb, 0x1867, (133238727681086L and 0xffffFFFF).toInt()) + streamId.value + " " + recv + decodeString(0x88ba, 0x1022, (133238727681086L and 0xffffFFFF).toInt()))
              }
              // Copied because byteBuffer is overwritten by the next read and by the packet flush
              // below.
              receivedQueue.add(byteBuffer.array().copyOf(recv.toInt()))
              val isFin = QuicheCommon.toBoolean(arrIsFin.get(0))
              // When the peer finishes a stream, the connection is closed as an application close
              // with code 0 and no reason. The break only leaves the stream loop, so the flush
              // below still sends the close.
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
            // Frees the native iterator even when a read throws.
            Quiche.library.quiche_stream_iter_free(readable)
          }
        }
        
        
        val isEstablished = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
        val isEarlyData = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_in_early_data(connection))
        if (logger.isTraceEnabled) {
          logger.trace(name + decodeString(0x88b7, 0x4377, (133238727681086L and 0xffffFFFF).toInt()) + isEstablished + decodeString(0x88b6, 0x8c6b, (133238727681086L and 0xffffFFFF).toInt()) + isEarlyData)
        }
        
        // Data may be written once the handshake is done, or earlier as 0-RTT early data.
        if (isEstablished || isEarlyData) {
          var chunk = toSendQueue.poll()
          while (chunk != null) {
            // All outgoing data goes to stream 4, with fin false, so this side never ends the
            // stream.
            val sentBytes = Quiche.library.quiche_conn_stream_send(connection, 4L, chunk, QuicheCommon.toNativeSize(chunk.size), QuicheCommon.toByte(false)).toLong()
            // Done means the stream has no capacity now, so the whole chunk goes back to the front
            // and sending stops for this pass.
            if (QuicheCommon.isQuicheErrDone(sentBytes)) {
              if (logger.isTraceEnabled) {
                logger.trace(decodeString(0x88b1, 0x0e25, (133238727681086L and 0xffffFFFF).toInt()) + chunk.size)
              }
              
              addToSendQueue(chunk)
              break
            }
            QuicheCommon.assertQuicheError(decodeString(0x88b0, 0x242a, (133238727681086L and 0xffffFFFF).toInt()), sentBytes)
            if (sentBytes > chunk.size) {
              throw IOException(decodeString(0x88b3, 0x50f8, (133238727681086L and 0xffffFFFF).toInt()) + sentBytes + decodeString(0x88b2, 0x0fee, (133238727681086L and 0xffffFFFF).toInt()) + chunk.size)
            }
            // Example: a 1000-byte chunk with 600 bytes accepted puts a 400-byte tail at the
            // front, and the next poll retries it. When 0 bytes were accepted, sending stops
            // instead.
            if (sentBytes < chunk.size) {
              if (logger.isTraceEnabled) {
                logger.trace(name + decodeString(0x888d, 0xb2b5, (133238727681086L and 0xffffFFFF).toInt()) + sentBytes + decodeString(0x888c, 0xe862, (133238727681086L and 0xffffFFFF).toInt()) + chunk.size)
              }
              addToSendQueue(chunk.copyOfRange(sentBytes.toInt(), chunk.size))
              if (sentBytes == 0L) break
            }
            chunk = toSendQueue.poll()
          }
        }
        
        // quiche_conn_send writes one packet per call, and the loop repeats until Done so every
        // pending packet is flushed.
        while (true) {
          byteBuffer.rewind()
          if (logger.isTraceEnabled) {
            logger.trace(name + decodeString(0x888f, 0x3979, (133238727681086L and 0xffffFFFF).toInt()) + byteBuffer.capacity() + decodeString(0x888e, 0xa6c6, (133238727681086L and 0xffffFFFF).toInt()) + byteBuffer.printToString())
          }
          
          // The destination quiche writes into sendInfo is not read, and every packet goes to
          // peer.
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
            // Only the first send bytes are valid packet data, so just those are copied out.
            localSocket.send(byteBuffer.array().copyOf(send.toInt()), peer)
          }
          catch (e: IOException) {
            logger.warn(name + decodeString(0x8883, 0x8015, (133238727681086L and 0xffffFFFF).toInt()) + e.message, e)
          }
        }
      }
      // Reached when the state stops being open or a break leaves the outer loop.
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
