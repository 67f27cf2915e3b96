/*
 * Runs a suspend loop that, while a lifetime stays alive, periodically refreshes a TURN client's
 * active allocation and re-binds channels that report needing a refresh. Every log text comes from
 * a private holder that unpacks a fixed set of XOR-encoded strings at initialisation and decodes
 * single entries on demand, caching each one by slot. Errors inside one pass are logged and the
 * loop goes on to the next tick. Interruption, cancellation or an error outside the inner try ends
 * the loop.
 */
package com.intellij.platform.split.connection.network.turn

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress

internal class TurnClientKeepAliveThread(
  private val turnClient: TurnClient,
  private val lifetime: Lifetime,
  private val refreshDelay: Duration,
) {
  @Suppress("SSBasedInspection")
  suspend fun keepAlive() {
    // Truncated to Int, this value is passed to every decrypt call, where it takes part in both
    // slot selection and key derivation.
    val key = 26522602426839L.toInt()
    try {
      // Marks the client as having a keep-alive loop before the first delay.
      turnClient.isKeepAliveThreadRunning.set(true)

      TurnClient.logger.info(KeepAliveThreadStrings.decrypt(1179367860 - 1795, -1179367860 - -4845, key))
      // The lifetime is checked only once per pass, before the delay, so a normal exit can lag by
      // up to one refreshDelay; coroutine cancellation ends the delay at once by throwing.
      while (lifetime.isAlive) {
        delay(refreshDelay)
        // The guard skips decoding and concatenation when debug logging is off.
        if (TurnClient.logger.isDebugEnabled) {
          TurnClient.logger.debug(KeepAliveThreadStrings.decrypt(1179367860 - 1796, 1179367860 - 7061, key), null)
        }
        // The allocation is read once, so the null check, the lifetime check and the refresh all
        // see the same object.
        val allocation = turnClient.activeAllocationOrNull
        if (TurnClient.logger.isDebugEnabled) {
          TurnClient.logger.debug(KeepAliveThreadStrings.decrypt(1179367860 - 1793, 1179367860 + 3460, key) +
                                  allocation?.relayedAddress, null)
        }
        // With no allocation yet, the loop waits for the next tick instead of exiting.
        if (allocation == null) {
          TurnClient.logger.info(KeepAliveThreadStrings.decrypt(1179367860 - 1794, 1179367860 + 14356, key))
          continue
        }
        if (allocation.lifetime.isNotAlive) {
          TurnClient.logger.info(KeepAliveThreadStrings.decrypt(1179367860 - 1791, 1179367860 - 6631, key))
          continue
        }
        try {
          // Channel re-binding below runs whether or not a refresh happened in this pass.
          if (allocation.isRefreshRequired) {
            turnClient.refreshAllocation()
          }

          if (TurnClient.logger.isDebugEnabled) {
            TurnClient.logger.debug(KeepAliveThreadStrings.decrypt(1179367860 - 1792, -1179367860 - -1016, key), null)
          }
          // Each channel needing a refresh is bound again with its own number and its peer address
          // taken as UDP. If one bind throws, the remaining channels wait for the next tick.
          for (channel in turnClient.socket.peersByChannel.values) {
            if (channel.isRefreshRequired) {
              val channelNumber = channel.channelNumber
              val peerAddress = TransportAddress(channel.peerAddress, Transport.UDP)
              turnClient.channelBind(channelNumber, peerAddress)
            }
          }
        }
        catch (e: TurnError) {
          TurnClient.logger.error(KeepAliveThreadStrings.decrypt(1179367860 - 1790, -1179367860 - 14590, key) + e.message, e)
          continue
        }
        catch (e: Throwable) {
          TurnClient.logger.error(KeepAliveThreadStrings.decrypt(1179367860 - 1787, 1179367860 + 11746, key) + e.message, e)
          continue
        }
      }
      // Reached only when the lifetime has ended between passes.
      TurnClient.logger.info(KeepAliveThreadStrings.decrypt(1179367860 - 1788, -1179367860 - -11909, key))
    }
    catch (_: InterruptedException) {
      TurnClient.logger.info(KeepAliveThreadStrings.decrypt(1179367860 - 1785, 1179367860 + 4751, key))
    }
    catch (_: CancellationException) {
      TurnClient.logger.info(KeepAliveThreadStrings.decrypt(1179367860 - 1786, -1179367860 - -3685, key))
    }
    catch (e: Throwable) {
      TurnClient.logger.error(KeepAliveThreadStrings.decrypt(1179367860 - 1783, -1179367860 - -9298, key) + e.message, e)
    }
  }
}

// Message texts are stored encrypted and decoded lazily on first use.
private object KeepAliveThreadStrings {
  /**
   * Seven values, cycled by char index and XORed with a segment key, undo the outer encoding layer
   * in init.
   */
  private val chunkMask = intArrayOf(124, 44, 50, 69, 15, 77, 17)

  /**
   * 256 entries, so indexing with a char code masked by 0xff always stays in range.
   */
  private val keyTable = intArrayOf(
    114, 82, 122, 227, 198, 176, 230, 203, 145, 27,
    35, 7, 136, 252, 18, 38, 57, 206, 146, 89,
    76, 247, 253, 45, 160, 126, 13, 41, 15, 224,
    135, 241, 132, 170, 248, 109, 138, 113, 166, 81,
    215, 60, 209, 62, 28, 94, 235, 21, 137, 187,
    85, 102, 153, 154, 189, 33, 56, 142, 98, 74,
    214, 197, 218, 144, 127, 99, 229, 231, 150, 91,
    86, 204, 245, 43, 101, 40, 63, 50, 232, 106,
    51, 139, 34, 141, 164, 42, 87, 226, 149, 148,
    67, 12, 4, 185, 73, 78, 23, 221, 169, 237,
    246, 196, 83, 188, 69, 223, 79, 2, 108, 58,
    37, 9, 238, 155, 180, 84, 65, 200, 31, 1,
    157, 172, 163, 251, 182, 104, 210, 39, 244, 119,
    103, 77, 161, 129, 112, 92, 222, 70, 105, 88,
    6, 117, 20, 0, 5, 61, 46, 255, 107, 174,
    80, 156, 17, 44, 184, 16, 64, 66, 193, 190,
    177, 228, 120, 167, 125, 68, 121, 55, 242, 71,
    133, 24, 234, 158, 25, 47, 240, 199, 124, 211,
    207, 250, 194, 159, 175, 30, 171, 116, 97, 201,
    254, 36, 8, 29, 3, 111, 143, 26, 183, 95,
    96, 212, 93, 32, 110, 213, 14, 243, 72, 147,
    208, 151, 181, 59, 178, 192, 75, 10, 165, 195,
    216, 179, 239, 128, 22, 202, 131, 173, 236, 168,
    249, 49, 219, 48, 52, 152, 217, 191, 123, 134,
    118, 233, 115, 130, 100, 205, 186, 225, 19, 54,
    90, 140, 53, 220, 11, 162,
  )

  /**
   * Both arrays share one slot numbering: init fills the encoded side, and decrypt fills the
   * decoded side lazily.
   */
  private val encryptedStrings = arrayOfNulls<String>(14)
  private val decryptedStrings = arrayOfNulls<String>(14)

  init {
    var count = 0
    // each segment holds length-prefixed chunks; the first chunk's length is given separately
    for ((data, firstLength, segmentKey) in listOf(Triple("\u00fa\u0005g\u00d8\u0094\u001b*\u00dc\u00fb\u00cb\u00a9\u00dd\u00fd\u00d5B%F=\u00f4\u00c3^\u00fdR\u00f8KP\u00c4\u00a9\u00ff\u00fd\u0004\u00d7\u00b4\u001dL\u00fcrg\u007f\u00bdn\u00d7Z\u009f\u0018\u0089\u00aa\u00a4\u00fd\u00c5C\u00b6\u00ea\u00e4]\u00c9(\u00f4*\u00a6=\u00ac\u00a7-K\u001b9\u00b5\u0083~\u001e2F\u001b\u001foe\u0012\u00d2#\u0086\u008e\u0013\u00c2\u00d7\u001b\u00b8\u007f\u0096\u008e\u00b0\u00aa))\u00b5y\u00dc\$\u0013+Z\u001d3\u00a3\u00de\u00cbe)z\u0081\u0087^\rN\u00fc\u001e\u008eR\u0081\u00cfe\u00f0\u00e6\u00c5x`]\u0089\u00fc\u0083\u00fb\u0009\u00ac_6U\u0007\u0092\u0098*\u0013\u00fd\u00dd\u0001\u00eb\u00f6\u00d9\u0016U?/\u00ba?\\\u0088\u0091\u0085\u0014\u008a\u00c9\u00f2\u00ae\u0083\u009c]\u0085\u00b8\u00b1\u00d9*=\u0085X\u00ae\u00a1\u00aa\u00c6\u00aa\\\u001e\u0009Y=\u0093!\u00ce__\nA\u0084\u00a9\u00a8Mm\u00a9\u0015\u008a\u001c\u0001U\u0084b\u00fe\u00b1Zk\u008ba\u0002\u00904]\u0013\u00ec\u00a0\u0092\u0096\u00aa@\u00cbc\u00f2\u00c5\u00b1\u0009I\u00c9Yg\u00cb4\u00fdd\u00c3\u009fwka\u0085<\u0014mA\u00a3\u0081\u009f\u00ed(5\u001f\u00f1\u00d5\u00ad\u001c.4m\u00be\u00d5\u00af\u00baM\u00e8\u0017M4\rN\u00cf4|\u00dbXw\u008d\u0011\u00cfC%\u0082gCY+i{\u00a8A\u00f2\u00f2D\u0096\u00d5\u0098\u00b7\u00bf/\u00e1d\u00ab\u0095", '8', 8), Triple("[\u000b\u0015b(j6[\u000b\u0015b(j6[\u000b\u0015b(j6[\u000b\u0015b(j6[\u000b\u0015b(j6[\u000b\u0015b(j6[\u000b\u0015b(j6[\u000b\u0015b(j6[\u000b\u0015b(!\u00ccB\u00e3rF\u000c2|\u00ba\u009d\u00c3U\u00f2\u0086\u00e1\u0017#f'8\u00e4V\u0096\u009dd\u00b2g.S\u00a1\u0019L\u00e94\u001dG\u00d9\u00d2\u0001\u0018\u00da\u00fe\u00a7\u00cd`_\u0086\u00c7o?\u00f2d\u0016\u009c\u00a2\u00b4\u0003}V\u00c7\u00fa\u00aaLF\u00c4\u0010\u00d4\u000ej\u0013\u00f8\u009d\u00b5p\u00a3\u00f4\u00b0`/\u00c8F\u00c3x\u00c5\u00d3\u00e5/\u00b5E\u00cc\u0092\u00a3\u0010\u008e\u00ff-\u00ed1[\u00acG*5\u0009}Q\u008bc\u00f43\u009b%xF+\u0013\u0085\u00d9\u00bc\u0018\u00e7\u0018\u00f5g\u00a8\u00c6R`\u009c\u00ea\u009c\u0006\u00deN\u001bZr1t\u001c\u00ccyd\u00d3\u009e\u00ee5W\u008aU\u008c\u00fcP\u00adb\u0086i\u00dc\u0097\u00bf\u00eb\u00c7\u0019}\r\u00d5\u009b\u00801\u00ea\u00db\u00a1i\u00a0\u00cb\u009eUlw\u00d1 Y\u0084Vm*\u00dfK\u0018\u00ca)#\u001f^\u00a11\u00c9\u00da+\u00cf\u0083s\\\u00d1Vc\u0004\u00ad\u000f/\u00faSa\u0001[", '=', 10))) {
      // The first chunk's length comes from the segment's own char; each later chunk is preceded
      // by one raw char giving its length. For example, a prefix with code 5 makes the next 5
      // chars one entry.
      var offset = 0
      var length = firstLength.code
      while (true) {
        val chars = data.substring(offset, offset + length).toCharArray()
        var index = 0
        // The body runs before the check, so each chunk must hold at least one char.
        do {
          chars[index] = (chars[index].code xor (segmentKey xor chunkMask[index % 7])).toChar()
          index++
        }
        while (index < chars.size)
        // Entries are stored in segment order, so the segments together must yield at most 14
        // chunks.
        encryptedStrings[count++] = String(chars).intern()
        offset += length
        // The loop stops once the offset reaches the end; no length prefix is read after the last
        // chunk.
        if (offset >= data.length) break
        length = data[offset].code
        offset++
      }
    }
  }

  fun decrypt(index: Int, seed: Int, key: Int): String {
    // The 16-bit slot must fall in 0..13 for the arrays below.
    val slot = (index xor key xor 0x6366) and 0xffff
    // On a cache hit, the stored string is returned without decoding again.
    decryptedStrings[slot]?.let { return it }
    val chars = encryptedStrings[slot]!!.toCharArray()
    // The first encoded char picks the shift before the loop overwrites it.
    val shift = keyTable[chars[0].code and 0xff]
    val mixed = seed xor key
    // The low byte and the second byte of seed xor key give separate keys for even and odd
    // positions. For example, a low byte of 10 with a shift of 20 gives -10, which wraps to 246.
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        // (k ushr 3) or (k shl 5), masked to 8 bits, rotates the key right by 3. For example, 1
        // becomes 32. The result is then XORed with the decoded char, so each key depends on every
        // earlier char at its parity.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    // Caching the interned result means later calls for the same slot return this instance
    // directly.
    val result = String(chars).intern()
    decryptedStrings[slot] = result
    return result
  }
}
