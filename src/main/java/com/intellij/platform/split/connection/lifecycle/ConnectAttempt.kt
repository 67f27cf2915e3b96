/*
 * Runs one connection attempt over a single transport and reports the result to a registry and a
 * future. run() opens a nested lifetime and asks the transport to connect. If it gets info back,
 * it registers and checks that info, then tries to complete the future with it. Every other
 * outcome goes through TransportCreatorRegistry.onCreatorFinished: null info, a failed check, a
 * future that was already completed, or a thrown exception. Log text comes from a companion string
 * table that is unpacked once when the class initializes and decoded one entry at a time on first
 * use.
 */
package com.intellij.platform.split.connection.lifecycle

import com.intellij.platform.split.connection.property.ConnectionState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * future and counter are never read here directly; they are passed to onCreatorFinished on each
 * failing exit, and future is also completed on success.
 */
internal class ConnectAttempt(
  private val lifetimeDefinition: LifetimeDefinition,
  private val transport: Transport,
  private val logPrefix: String,
  private val index: Int,
  private val registry: TransportCreatorRegistry,
  private val future: CompletableFuture<TransportInfo>,
  private val counter: AtomicInteger,
  private val address: String
) {
  suspend fun run() {
    val logger = TransportLogging.getLogger()
    if (logger.isDebugEnabled) logger.debug(logPrefix + decrypt(440788410 - 27464, 440788410 - 30180, STRING_KEY.toInt()))

    // The attempt lifetime is a child of lifetimeDefinition, so ending the outer definition also
    // ends this attempt; it is given to connect and to every onCreatorFinished call.
    val attemptLifetime = lifetimeDefinition.createNested()

    // the not-connected exit logs its own closing message
    var notConnected = false
    try {
      if (logger.isDebugEnabled) {
        logger.debug(logPrefix + decrypt(440788410 - 27463, -440788410 - -(-22751).toChar().code, STRING_KEY.toInt()) +
                     transport.name)
      }
      // A null result means the transport did not connect, and the next branch handles it.
      val transportInfo = transport.connect(attemptLifetime)
      TransportLogging.getLogger().info(logPrefix + decrypt(440788410 - 27466, 440788410 - (-9154).toChar().code,
                                                            STRING_KEY.toInt()) + transportInfo?.name)


      // The flag set here makes the finally block log the not-connected message. This early return
      // skips the state counter bump at the end of run.
      if (transportInfo == null) {
        if (logger.isDebugEnabled) {
          logger.debug(logPrefix + decrypt(440788410 - 27465, 440788410 - (-32450).toChar().code, STRING_KEY.toInt()))
        }
        TransportCreatorRegistry.onCreatorFinished(counter, registry, future, address, index, logPrefix, transport, attemptLifetime)
        notConnected = true
        return
      }

      transportInfo.assignIndex(index)
      registry.registerTransport(logPrefix, transportInfo)

      // The check runs only after the info has been given its index and registered; when it fails,
      // the attempt is reported as finished and run returns.
      val isGoodTransport = registry.checkTransport(logPrefix, transportInfo)
      if (!isGoodTransport) {
        TransportLogging.getLogger().info(
          logPrefix + decrypt(440788410 - 27459, 440788410 - (-7317).toChar().code, STRING_KEY.toInt()) + transportInfo.name +
          decrypt(440788410 - 27462, -440788410 - -(-10005).toChar().code, STRING_KEY.toInt()))
        TransportCreatorRegistry.onCreatorFinished(counter, registry, future, address, index, logPrefix, transport, attemptLifetime)
        return
      }

      TransportLogging.getLogger().info(
        logPrefix + decrypt(440788410 - 27456, -440788410 - -(-22660).toChar().code, STRING_KEY.toInt()) + transportInfo.name +
        decrypt(440788410 - 27455, 440788410 - (-6916).toChar().code, STRING_KEY.toInt()))

      // complete returns true only for the first completion of this future, so an attempt that
      // loses the race to one that completed it earlier gets false.
      val established = future.complete(transportInfo)
      if (logger.isDebugEnabled) {
        logger.debug(logPrefix + decrypt(440788410 - 27458, -440788410 - -(-29922).toChar().code, STRING_KEY.toInt()) +
                     transportInfo.name + decrypt(440788410 - 27457, 440788410 - (-10895).toChar().code, STRING_KEY.toInt()) +
                     established)
      }
      if (established) {
        TransportLogging.getLogger().info(logPrefix + decrypt(440788410 - 27454, 440788410 - (-30949).toChar().code,
                                                              STRING_KEY.toInt()) + transportInfo.name)
      }
      else {
        TransportLogging.getLogger().warn(logPrefix + decrypt(440788410 - 27452, 440788410 - (-10628).toChar().code,
                                                              STRING_KEY.toInt()) + transportInfo.name +
                                          decrypt(440788410 - 27451, -440788410 - -(-19969).toChar().code, STRING_KEY.toInt()))
        // The losing attempt closes its own connection before reporting that it finished, and it
        // returns without bumping the state counter.
        transportInfo.connection().close()
        TransportCreatorRegistry.onCreatorFinished(counter, registry, future, address, index, logPrefix, transport, attemptLifetime)
        return
      }
    }
    catch (e: Throwable) {
      // This message is logged without the isDebugEnabled guard and includes the throwable.
      // Because the catch does not return, execution goes on to the state counter check.
      logger.debug(logPrefix + decrypt(440788410 - 27453, 440788410 - 30180, STRING_KEY.toInt()) + transport.name +
                   decrypt(440788410 - 27480, -440788410 - -29212, STRING_KEY.toInt()) + e.message, e)
      TransportCreatorRegistry.onCreatorFinished(counter, registry, future, address, index, logPrefix, transport, attemptLifetime)
    }
    finally {
      // The finally block runs on every exit, including the early returns, so each attempt logs
      // exactly one closing debug message when debug is on.
      if (logger.isDebugEnabled) {
        if (notConnected) {
          logger.debug(logPrefix + decrypt(440788410 - 27460, 440788410 - (-7295).toChar().code, STRING_KEY.toInt()))
        }
        else {
          logger.debug(logPrefix + decrypt(440788410 - 27461, -440788410 - -(-8769).toChar().code, STRING_KEY.toInt()))
        }
      }
    }

    // Only the success path and the caught-exception path reach this point.
    if (ConnectionState.isEnabled()) {
      TransportInfo.setStateCounter(TransportInfo.getStateCounter() + 1)
    }
  }

  private companion object {
    /**
     * Passed as the key to every decrypt call; toInt keeps only the low 32 bits.
     */
    private const val STRING_KEY = 37494623759195L
    /**
     * Cycled by character position inside each unpacked entry, restarting at zero for each entry.
     */
    private val CHUNK_KEYS = intArrayOf(118, 84, 33, 18, 17, 125, 72)
    /**
     * This table has 256 entries and is indexed by the low byte of an entry's first character to
     * get the offset that decrypt subtracts from both key bytes.
     */
    private val SUBSTITUTION = intArrayOf(
      224, 17, 74, 106, 204, 162, 176, 0, 8, 79,
      202, 237, 233, 12, 55, 206, 255, 52, 105, 225,
      66, 205, 168, 102, 165, 37, 163, 78, 20, 136,
      149, 57, 13, 173, 212, 88, 5, 178, 197, 46,
      108, 48, 122, 41, 16, 33, 32, 211, 18, 164,
      166, 43, 86, 39, 161, 254, 15, 2, 227, 71,
      167, 6, 10, 186, 150, 247, 124, 240, 119, 230,
      51, 65, 146, 60, 75, 100, 61, 243, 183, 187,
      126, 131, 90, 215, 185, 92, 4, 208, 226, 113,
      93, 169, 189, 83, 199, 251, 35, 56, 76, 77,
      196, 180, 104, 28, 99, 123, 217, 40, 68, 171,
      67, 114, 95, 213, 234, 220, 191, 239, 210, 7,
      9, 193, 231, 141, 19, 252, 85, 143, 249, 223,
      184, 27, 155, 47, 235, 69, 101, 209, 36, 91,
      179, 121, 248, 133, 198, 82, 117, 84, 107, 140,
      73, 87, 253, 103, 241, 59, 158, 110, 154, 38,
      151, 139, 134, 89, 128, 250, 44, 63, 157, 246,
      1, 30, 25, 72, 200, 181, 45, 244, 54, 232,
      228, 218, 49, 23, 222, 242, 118, 142, 203, 132,
      127, 216, 188, 22, 14, 115, 31, 26, 53, 96,
      29, 147, 214, 129, 135, 50, 145, 175, 94, 11,
      125, 160, 159, 42, 137, 58, 130, 245, 138, 207,
      98, 21, 144, 116, 24, 153, 80, 177, 152, 172,
      195, 97, 109, 64, 221, 174, 194, 112, 236, 81,
      190, 3, 229, 201, 70, 34, 192, 182, 62, 120,
      170, 156, 148, 219, 238, 111
    )
    /**
     * Masked entries filled by unpack; decodedStrings caches the decrypt result per slot.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // Both chunks fill the same 18 slots in order, and the second chunk starts at the index
      // returned by the first.
      val strings = arrayOfNulls<String>(18)
      val count = unpack("\u00c6\u00ea\u00e2\u00e4\u00f9_h\u00b8z\u00ae2\u00da\u00c6\u00fc\u00d4;\u00e5\u00c9\u00b7\u0016\u0081\u0013oA\u00af\u0007\"\u0017kTYq|&:\u0084\u00d36\u00db=\u000e\u0013z\u008d\u0017\u00cb\u001f\u0003\u00e6\u00d0\u0095s\u000b\u00b3\u00bf\u0009\u000f`\u00fe\u00fa\u00aa\u000fz\u00da\u001a!\u0008\u0010[9\u00fe\u008d(\u00ed.\u0014+\u001fa\u00e0n1\u0001\u0089|\u00d6\u00c2(7\u0006:\u00ae\u00f1\u00ad\u009dL\u00e8T\u0009XL\u0006\u00d9\u00b0k\u0015\u00a0<\u00cc\u000c\u00ae\u00fb\u009a\u0018T\u00c7w[h!\u00ca\u00a4\rn\u00d3\u00dc/t8\u009a\u00d5/\u00bd\u0089\u0086\u0093\u000fE\u0082\u00f21\u00fb/+,%\u009d\nez\u00a9\u00b3\u000c\$\u008d\u00cb\u00d6~\u001e2`\u00c0F\u00dfH\u0009\u00c5\u00d4\u00a9\u00cf\u00c6.F\u0018\u0008\u000c\u00b2\u00b9\u0019P\$\u00ceyz\u00a9\u0005\u00f2 \u0015\u0087\u00fd\u00fd\u00ec\u00d1\u00a7\u00e2\u0011\u0004\u00faX_\u00d1\u00b7\u000f\u00b9\u00e2Y\u00e8\u00887\u000c\u001f\u00a6\u00ac\u00b3\u0092\u00b2\u00af\u00f5s\u00f4\u00a9\u001e\u001c\u00c7\u00e1\u0016E\u0015\u00ac\u0097\u00d8\u0088\u0011\u00bf\u00fb\u00da\u00f9t\u00e3\u00eb\u00a4+J\u00c6\u00ab\u00c7@\u00ea\u0017)q\u0014<\u0015\u00cb\u00d8\u0012/V\u00d9\u00a18\u00be\u00de\u001e0\u009cL\u0098U\u00a3\u00e6\u000f\u008e\u00bd\u008b\u00d6\u00d4\u00d3\u00ce\u00b3\u0099n\u0097\u0003\u0083i\u00e9\u0009WE\u00e9Z\u0080\u00fcV\u001c\u00f6", '\u0015'.code, 44, strings, 0)
      unpack("{Y,\u001f\u001cpE{Y,\u001f\u001cpE{Y,\u001f\u001cpE{Y,\u001f", '\u0019'.code, 32, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(18)
    }

    // Splits a length-prefixed chunk into entries and unmasks each of them.
    private fun unpack(data: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
      // count is the next free slot in target, and its final value is returned so that another
      // chunk can append after it.
      var count = start
      var length = firstLength
      var position = 0
      while (true) {
        val chars = data.substring(position, position + length).toCharArray()
        var j = 0
        // The do-while reads chars[0] before it tests the length, so each entry must be at least
        // one character long.
        do {
          // Each character is XORed with the chunk mask combined with one of the seven
          // per-position keys.
          chars[j] = (chars[j].code xor (mask xor CHUNK_KEYS[j % 7])).toChar()
          j++
        }
        while (j < chars.size)
        target[count++] = String(chars).intern()
        position += length
        // Reaching the end of the data stops the loop, so a chunk must end exactly after its last
        // entry.
        if (position >= data.length) return count
        // Every entry after the first is preceded by one character whose code is that entry's
        // length.
        length = data[position].code
        position++
      }
    }

    // Decodes an entry of the string table on first use and caches it.
    private fun decrypt(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of id xor key are used as the slot number.
      val tableIndex = (id xor key xor 0xffff9129.toInt()) and 0xffff
      if (decodedStrings[tableIndex] == null) {
        val chars = encodedStrings[tableIndex]!!.toCharArray()
        val offset = SUBSTITUTION[chars[0].code and 0xff]
        val mixed = seed xor key
        // evenKey is the low byte of seed xor key minus offset, wrapped into 0..255; for example,
        // 16 minus 40 gives -24, which becomes 232.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        // oddKey is built the same way from the second byte.
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys. After each character is decoded, its
        // key is rotated right by 3 within a byte and XORed with that decoded character, so each
        // character depends on the previous one of the same parity.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Later calls with the same slot return this cached, interned string without decoding
        // again.
        decodedStrings[tableIndex] = String(chars).intern()
      }
      return decodedStrings[tableIndex]!!
    }
  }
}
