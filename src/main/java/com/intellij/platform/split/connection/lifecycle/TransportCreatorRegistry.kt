/*
 * Registers transport creators in a concurrent list and races them to produce one checked
 * connection. `startTransports` launches every creator on the shared connection coroutine scope
 * under one nested lifetime. Each transport a creator returns is sent its descriptor frame by
 * `registerTransport` and then checked by `checkTransport`, and the first one that passes
 * completes a shared future. If every job finishes without a winner the future fails and the
 * nested lifetime is ended; if the connect timeout passes first, the nested lifetime is ended and
 * an error is thrown. Log and error texts come from a packed string table, which is unpacked once
 * at class load and then decoded lazily by `decrypt`.
 */
package com.intellij.platform.split.connection.lifecycle

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.property.frames.queued.FrameSerializer
import com.intellij.platform.split.connection.property.frames.queued.ReadyTransport
import com.intellij.platform.split.connection.core.transport.socket.ConnectionException
import com.intellij.platform.split.connection.config.settings.timeouts.ConnectionTimeouts
import com.intellij.platform.split.connection.util.coroutines.ConnectionCoroutines
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

internal class TransportCreatorRegistry(private val lifetime: Lifetime) : TransportCreatorSource {
  companion object {
    private val LOG: Logger
      get() = TransportLogging.getLogger()

    // per-position keys used while unpacking the string table
    private val CHUNK_KEYS = intArrayOf(6, 17, 117, 5, 11, 68, 50)

    // substitution table indexed by the first char of a packed string
    private val BYTE_KEYS = intArrayOf(
      130, 39, 52, 222, 71, 146, 80, 138, 78, 181,
      35, 70, 203, 5, 66, 121, 127, 23, 166, 233,
      33, 51, 20, 250, 18, 0, 15, 11, 148, 108,
      206, 199, 42, 89, 249, 114, 155, 229, 236, 55,
      95, 179, 79, 68, 255, 238, 48, 253, 132, 150,
      188, 98, 254, 86, 4, 159, 227, 225, 77, 183,
      32, 13, 45, 147, 129, 34, 190, 81, 131, 104,
      17, 73, 252, 24, 145, 244, 7, 242, 31, 204,
      12, 178, 170, 212, 64, 59, 112, 58, 36, 69,
      194, 161, 211, 221, 241, 60, 164, 201, 105, 234,
      176, 180, 240, 219, 142, 239, 47, 174, 63, 124,
      184, 231, 226, 186, 198, 136, 16, 189, 43, 57,
      168, 156, 217, 182, 19, 218, 193, 214, 175, 185,
      117, 99, 202, 84, 195, 122, 62, 67, 200, 2,
      100, 94, 85, 82, 208, 140, 25, 153, 220, 191,
      172, 8, 235, 101, 111, 75, 53, 110, 38, 37,
      246, 134, 162, 49, 152, 209, 72, 97, 3, 137,
      160, 118, 154, 224, 44, 245, 46, 61, 163, 50,
      107, 169, 76, 27, 215, 205, 165, 96, 139, 92,
      207, 93, 6, 243, 173, 128, 125, 119, 251, 74,
      106, 196, 237, 113, 151, 21, 187, 157, 116, 197,
      126, 41, 223, 40, 123, 28, 192, 171, 115, 213,
      14, 29, 248, 228, 109, 83, 90, 26, 103, 88,
      177, 120, 9, 102, 56, 144, 54, 133, 216, 1,
      30, 167, 247, 210, 143, 65, 230, 10, 135, 158,
      149, 87, 91, 22, 141, 232
    )

    // each source is a run of chunks; the first chunk is 21 chars long, every later one is prefixed by its length
    private val encryptedStrings: Array<String?> = arrayOfNulls<String>(27).also { table ->
      var next = 0
      // Each pair is a packed source and its pass key. Every character is XORed with the pass key
      // XORed with `CHUNK_KEYS[j % 7]`, so the per-position key repeats every seven characters.
      // Each decoded chunk fills the next of the 27 table slots.
      for ((source, passKey) in arrayOf("RE!Q_\u0010fRE!Q_\u0010fRE!Q_\u0010f" to 121, ">)M=3|\n>)M=3|\n>)M=3|\n\u0001>\u0001>\u0001>\u001d\u0019gZX8{`\u00a9\u00ba\u00ac\u0095\u00b92\u00a1s\"#\u0002K\u00d9\u00dbh\u00c6\u00b2j\u00cc\u00ef{\u00f9 \u00019\u0085A\u00f4\u00e0(\u001b6\u0013Z\u0086\u0004\u00ad\u00ef?\u00a2\u00cad\u0082\u0099u\u00bc\u00ed\\\u000f 5E\u00ce\u0006\u0011\u0011r\u008d-\u00cdq*wS\u00958\u001b\u008a\u00a7\u000cy?\u00f4\u0001\u00aa\u000bg`y\u00cc\u0004U\u00f3**\u0019\u000c\nV\$\u009e~\u009c!U\u0095\u00f2\u00ac \u00c8'\u00111\u00c0L\u00d1\$\u00f9\u0005B\u00f9\u00c3y\u001c\u00cb\u00b8\u00bf\u009e\u00f6\u00094\u00b3\u0088\u0010\u001f\u00deS\u0019\u0080jZ\u000f\u00dca1\u00fe\u007fT\u00a9\u00fb\u0099\u00e2\u00e6\u00f5\u00ca\u0005H\u001e\u00daQ\u00feL\u009bA\u00c5/\u008b\u0095\u00edV\u00f2\u00a3\"~+06\u0008\u008f\u000c\u00d9\u00a2\u00e6\u00ab\u00a3\u0002F\u00c4\u0016#qb\u00b0\u001f4\u00ab=(\u00cf\u000b\u0002\u00ae\u00f2w\u00ec\u00d2\u00de:\u0084U\u00b5\u0001>\u0019\u0005\u00b4\u00a6\u0009\u0087)\u00b4\u00e4F\u00e6\u00d0n\u001b\n\u00d9^o\u00c0\u00adu\u0082\u00e5\u00bcH\u001b\u00158\u00b0\u001b\u00ca\u001b\u000c%\u00de,\u00fa\u0096\u00b2\u00d7)\u0091\u00fb\u00e3\u009db\u0016\u00b4\u0008y>`\u00ba2\u0097\u00a9\u00af\u0018\u00d3\u0084kK\u00fc\u00ca:=\n\u0091\u0019\u0010&-\u00acmw\u0083\u00b1\u00ce\u00fes4\u0008/J8O\u009f\u00b1\u001e\u0009C\u00d3wW\u0096'\u00dfTQ\u00b6n\u00bcu\u009a\u00c2\u00f9mx\u00c7\u00c7\u00b1\u00acQ\u00d5\u0018cT\u00b7\u00f2K\u00f1\u00cd\u00e4\u00da.\u00a9t\u001f\u00e4\u0018\u0001>\u0011\u008a\u0016WC\u00b5\u00bcsp.\u009bt\u0081q\u009e\u00ba\u00f5\u00d9\u0014\u00eb\u00f9a\u00f9T1\u00d3=\u0012\u0007\u0088\u00bf\u0086>9\u000b]\u00f0J\u0085\u0006~\u00a2\u00d1\u008c\u0009\u0003\u001d\u00de~\u008f5\u00beH\u0011\u00b83\u0009\u008dv!\u000b<\u0004l\u0091\u00d5\u0005\u009c\u00c9J\u00a4N?.]%\u000e\u0006\u00fa\u0005\u008415\u0094\u0004 \u00bcG\u00f7\u00b7\u00ec" to 21)) {
        // Starting at -1 lets the increment at the top of the loop land on 0 for the first chunk.
        // On later passes the same increment skips the length character.
        var offset = -1
        var chunkLength = 21
        while (true) {
          offset++
          val chars = source.substring(offset, offset + chunkLength).toCharArray()
          var j = 0
          do {
            chars[j] = (chars[j].code xor (passKey xor CHUNK_KEYS[j % 7])).toChar()
            j++
          } while (j < chars.size)
          table[next++] = String(chars).intern()
          // After this step `offset` points at the character holding the next chunk's length. For
          // example, a code of 5 there means the next chunk is the 5 characters after it.
          offset += chunkLength
          if (offset >= source.length) break
          chunkLength = source[offset].code
        }
      }
    }

    /**
     * Cache for decoded strings, indexed by the same slot as `encryptedStrings`. Each slot is
     * filled at most once per decode, on first use.
     */
    private val decryptedStrings = arrayOfNulls<String>(27)

    /**
     * Shared by every registry instance because it lives in the companion. Each `startTransports`
     * call takes its number from it, and `startedCount` reads it.
     */
    private val attemptCounter = AtomicInteger()

    /**
     * Counts a finished [ConnectAttempt] ([counter] holds the attempts still running), fails [future] once every attempt
     * for [address] has finished, and ends the attempt's lifetime.
     */
    internal fun onCreatorFinished(counter: AtomicInteger, registry: TransportCreatorRegistry, future: CompletableFuture<TransportInfo>,
                                   address: String, index: Int, logPrefix: String, transport: Transport, attemptLifetime: LifetimeDefinition) {
      LOG.info(logPrefix + "attempt " + index + " over " + transport.name + " finished, attempts started: " + registry.startedCount)
      if (counter.decrementAndGet() == 0) {
        future.completeExceptionally(ConnectionException("Every attempt to connect to $address failed"))
      }
      attemptLifetime.terminate(true)
    }

    // decodes a packed string once and caches it; even and odd positions use separate rolling keys
    private fun decrypt(index: Int, seed: Int, key: Int): String {
      // The slot must land within the 27 table entries, or the array access throws.
      val slot = (index xor key xor 0x793e) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The first packed character selects a shift from `BYTE_KEYS`, which is subtracted from
        // both starting keys.
        val shift = BYTE_KEYS[chars[0].code and 0xff]
        val mixed = seed xor key
        // The subtraction can go negative, so 256 is added back to keep the key a byte. For
        // example, a low byte of 10 with a shift of 30 gives -20, then 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // Rotates the key right by 3 within 8 bits, then mixes in the character just decoded.
            // Each output therefore depends on every earlier character at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }

  /**
   * Count of `startTransports` calls so far across all registries, because the counter is shared.
   */
  val startedCount: Int
    get() = attemptCounter.get()

  private val creators: ConcurrentList<TransportCreator> = ContainerUtil.createConcurrentList()

  /**
   * Returns a copy, so callers can iterate it while other threads add creators.
   */
  override fun getCreators(): List<TransportCreator> = creators.toList()

  override fun addCreator(creator: TransportCreator) {
    creators.add(creator)
  }

  override fun addCreators(creators: List<TransportCreator>) {
    for (creator in creators) {
      addCreator(creator)
    }
  }

  /**
   * Builds a fresh list of the creators whose type equals `transportType`. The list is empty if
   * none match.
   */
  override fun getCreators(transportType: TransportType): List<TransportCreator> {
    val result = mutableListOf<TransportCreator>()
    for (creator in creators) {
      if (creator.type == transportType) {
        result.add(creator)
      }
    }
    return result
  }

  override suspend fun startTransports(lifetime: Lifetime): TransportInfo {
    val stringKey = 57189006371422L.toInt()
    LOG.info(decrypt(1516742040 + (-4659).toChar().code, 1516873110 - (-10639).toChar().code, stringKey) + creators.size)
    // Fails before anything is launched, because with no jobs the future would never be completed
    // or failed.
    if (creators.isEmpty()) {
      throw ConnectionException(decrypt(1516742040 + (-4658).toChar().code, -1516873110 - -(-18446).toChar().code, stringKey))
    }
    val winnerFuture = CompletableFuture<TransportInfo>()
    // Nested under the registry's constructor lifetime, not the `lifetime` parameter. Every
    // creator builds its transport under it, so terminating it ends every transport made in this
    // call.
    val nestedLifetimeDefinition = this.lifetime.createNested()
    // Uses the value before the increment. The first call gets 0, and `startedCount` then reads 1.
    val counter = attemptCounter.getAndIncrement()
    val attemptId = decrypt(1516742040 + (-4657).toChar().code, -1516873110 - -(-5333).toChar().code, stringKey) + counter
    // The parameter lifetime is used only to log this attempt's end at debug level.
    lifetime.onTermination {
      if (LOG.isDebugEnabled) {
        LOG.debug(attemptId + decrypt(-665835600 - -29332, 665835600 - 27102, 82922267796332L.toInt()))
      }
    }
    val failedCreators = AtomicInteger()
    // Iterates a snapshot, so creators added while this runs are not launched for this attempt.
    for (creator in creators.toList()) {
      val creatorPrefix = decrypt(1516742040 + (-4656).toChar().code, -1516873110 - -(-19065).toChar().code, stringKey) +
                          creator.type.stringId +
                          decrypt(1516742040 + (-4655).toChar().code, 1516873110 - (-6353).toChar().code, stringKey) +
                          counter
      if (LOG.isDebugEnabled) {
        LOG.debug(creatorPrefix + decrypt(1516742040 + (-4654).toChar().code, -1516873110 - -(-6359).toChar().code, stringKey) + creator.name)
      }

      // counts finished jobs and fails the attempt once every creator has finished
      fun onJobFinished() {
        val finishKey = 78252384487512L.toInt()
        if (LOG.isDebugEnabled) {
          LOG.debug(creatorPrefix + decrypt(-1919651220 - -32517, -1919651220 - -31141, finishKey) + creator.name)
        }
        // Counts every finished job, whether or not it produced a winner.
        val failed = failedCreators.incrementAndGet()
        // If a winner already completed the future, `completeExceptionally` has no effect and
        // `isCompletedExceptionally` stays false. The nested lifetime then stays alive for the
        // winning transport.
        if (failed == creators.size) {
          winnerFuture.completeExceptionally(
            ConnectionException(attemptId +
                                decrypt(-1919651220 - -32530, -1919651220 - -6175, finishKey) + creators.size +
                                decrypt(-1919651220 - -32531, -1919651220 - -13294, finishKey) + counter +
                                decrypt(-1919651220 - -32528, -1919651220 - -9928, finishKey))
          )
          // no creator won: end the transports they made
          if (winnerFuture.isCompletedExceptionally) nestedLifetimeDefinition.terminate(true)
        }
      }

      // Runs on the connection coroutine scope rather than the caller's coroutine, so the creators
      // run concurrently with each other.
      ConnectionCoroutines.getInstance().scope().launch(ConnectionCoroutines.dispatcher()) {
        try {
          // A null result means this creator produced nothing; the `finally` block still counts
          // the job. An exception also passes through the `finally` before leaving the job.
          val transportInfo = creator.create(nestedLifetimeDefinition, counter)
          if (transportInfo != null) {
            registerTransport(creatorPrefix, transportInfo)
            if (checkTransport(creatorPrefix, transportInfo)) {
              // Only the first successful `complete` takes effect. Transports that pass their
              // check later are not returned.
              winnerFuture.complete(transportInfo)
            }
          }
        }
        finally {
          onJobFinished()
        }
      }
    }
    val timeout = ConnectionTimeouts.connectTimeout().get()
    LOG.info(attemptId +
             decrypt(1516742040 + (-4653).toChar().code, -1516873110 - -(-10114).toChar().code, stringKey) + timeout +
             decrypt(1516742040 + (-4652).toChar().code, -1516873110 - -(-21065).toChar().code, stringKey))
    // A failed future makes `await` throw the `ConnectionException` to the caller. A null result
    // means the connect timeout elapsed first.
    val selectedTransport = withTimeoutOrNull(timeout) {
      winnerFuture.await()
    } ?: run {
      // Ends every transport started in this call before throwing `IllegalStateException` through
      // `error`.
      nestedLifetimeDefinition.terminate(true)
      error(decrypt(1516742040 + (-4651).toChar().code, -1516873110 - -(-18005).toChar().code, stringKey) + timeout)
    }
    LOG.info(attemptId + decrypt(1516742040 + (-4650).toChar().code, -1516873110 - -(-8352).toChar().code, stringKey) + selectedTransport.name)
    return selectedTransport
  }

  /**
   * Sends the transport its own descriptor as a frame through its frame sink. `startTransports`
   * calls this before `checkTransport`.
   */
  internal fun registerTransport(creatorName: String, transportInfo: TransportInfo) {
    LOG.info(creatorName +
             decrypt(-1416080280 + -(-22565).toChar().code, 1416080280 + (-24495).toChar().code, 104370584147363L.toInt()) +
             transportInfo.name)

    transportInfo.frameSink().send(FrameSerializer.frameFor(transportInfo.descriptor()))
  }

  /**
   * Returns true only if the transport resolves within the check timeout, is a `ReadyTransport`,
   * and reports itself connected.
   */
  internal suspend fun checkTransport(creatorName: String, transportInfo: TransportInfo): Boolean {
    val stringKey = 42949435680447L.toInt()
    val timeout = ConnectionTimeouts.checkTimeout().get()
    LOG.info(creatorName +
             decrypt(-237236700 + -(-4460).toChar().code, 237236700 + (-13042).toChar().code, stringKey) + transportInfo.name +
             decrypt(-237236700 + -(-4463).toChar().code, -237236700 + -(-3234).toChar().code, stringKey) + timeout)
    val result = withTimeoutOrNull(timeout) {
      transportInfo.await()
    }
    // Null means the check timeout elapsed, or `await` itself returned null.
    if (result == null) {
      if (LOG.isDebugEnabled) {
        LOG.debug(creatorName + decrypt(-237236700 + -(-4462).toChar().code, 237236700 + (-12573).toChar().code, stringKey) + timeout)
      }
      return false
    }

    // Any other kind of result is logged as a warning and treated as a failed check.
    val connectionTransport = result as? ReadyTransport
    if (connectionTransport == null) {
      LOG.warn(creatorName + decrypt(-237236700 + -(-4465).toChar().code, -237236700 + -(-7901).toChar().code, stringKey) + result)
      return false
    }
    return connectionTransport.isConnected()
  }
}
