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
    val key = 26522602426839L.toInt()
    try {
      turnClient.isKeepAliveThreadRunning.set(true)

      TurnClient.logger.info(KeepAliveThreadStrings.decrypt(1179367860 - 1795, -1179367860 - -4845, key))
      while (lifetime.isAlive) {
        delay(refreshDelay)
        if (TurnClient.logger.isDebugEnabled) {
          TurnClient.logger.debug(KeepAliveThreadStrings.decrypt(1179367860 - 1796, 1179367860 - 7061, key), null)
        }
        val allocation = turnClient.activeAllocationOrNull
        if (TurnClient.logger.isDebugEnabled) {
          TurnClient.logger.debug(KeepAliveThreadStrings.decrypt(1179367860 - 1793, 1179367860 + 3460, key) +
                                  allocation?.relayedAddress, null)
        }
        if (allocation == null) {
          TurnClient.logger.info(KeepAliveThreadStrings.decrypt(1179367860 - 1794, 1179367860 + 14356, key))
          continue
        }
        if (allocation.lifetime.isNotAlive) {
          TurnClient.logger.info(KeepAliveThreadStrings.decrypt(1179367860 - 1791, 1179367860 - 6631, key))
          continue
        }
        try {
          if (allocation.isRefreshRequired) {
            turnClient.refreshAllocation()
          }

          if (TurnClient.logger.isDebugEnabled) {
            TurnClient.logger.debug(KeepAliveThreadStrings.decrypt(1179367860 - 1792, -1179367860 - -1016, key), null)
          }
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
  private val chunkMask = intArrayOf(124, 44, 50, 69, 15, 77, 17)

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

  private val encryptedStrings = arrayOfNulls<String>(14)
  private val decryptedStrings = arrayOfNulls<String>(14)

  init {
    var count = 0
    // each segment holds length-prefixed chunks; the first chunk's length is given separately
    for ((data, firstLength, segmentKey) in listOf(Triple("", '8', 8), Triple("", '=', 10))) {
      var offset = 0
      var length = firstLength.code
      while (true) {
        val chars = data.substring(offset, offset + length).toCharArray()
        var index = 0
        do {
          chars[index] = (chars[index].code xor (segmentKey xor chunkMask[index % 7])).toChar()
          index++
        }
        while (index < chars.size)
        encryptedStrings[count++] = String(chars).intern()
        offset += length
        if (offset >= data.length) break
        length = data[offset].code
        offset++
      }
    }
  }

  fun decrypt(index: Int, seed: Int, key: Int): String {
    val slot = (index xor key xor 0x6366) and 0xffff
    decryptedStrings[slot]?.let { return it }
    val chars = encryptedStrings[slot]!!.toCharArray()
    val shift = keyTable[chars[0].code and 0xff]
    val mixed = seed xor key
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
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    val result = String(chars).intern()
    decryptedStrings[slot] = result
    return result
  }
}
