package com.intellij.platform.split.connection.lifecycle

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.core.protocol.frames.Frame
import com.intellij.platform.split.connection.core.protocol.frames.FrameSerializer
import com.intellij.platform.split.connection.core.protocol.frames.ReadyTransport
import com.intellij.platform.split.connection.core.transport.socket.ConnectionException
import com.intellij.platform.split.connection.util.config.timeouts.ConnectionTimeouts
import com.intellij.platform.split.connection.util.coroutines.ConnectionCoroutines
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

internal class TransportCreatorRegistry(private val lifetime: Lifetime) : TransportCreatorSource {
  companion object {
    private val LOG: Logger
      get() = ConnectionLogger.logger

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
      for ((source, passKey) in arrayOf("" to 121, "" to 21)) {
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
          offset += chunkLength
          if (offset >= source.length) break
          chunkLength = source[offset].code
        }
      }
    }

    private val decryptedStrings = arrayOfNulls<String>(27)

    private val attemptCounter = AtomicInteger()

    // decodes a packed string once and caches it; even and odd positions use separate rolling keys
    private fun decrypt(index: Int, seed: Int, key: Int): String {
      val slot = (index xor key xor 0x793e) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val shift = BYTE_KEYS[chars[0].code and 0xff]
        val mixed = seed xor key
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

  val startedCount: Int
    get() = attemptCounter.get()

  private val creators: ConcurrentList<TransportCreator> = ContainerUtil.createConcurrentList()

  override fun getCreators(): List<TransportCreator> = creators.toList()

  override fun addCreator(creator: TransportCreator) {
    creators.add(creator)
  }

  override fun addCreators(creators: List<TransportCreator>) {
    for (creator in creators) {
      addCreator(creator)
    }
  }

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
    if (creators.isEmpty()) {
      throw ConnectionException(decrypt(1516742040 + (-4658).toChar().code, -1516873110 - -(-18446).toChar().code, stringKey))
    }
    val linkInfoCompletable = CompletableFuture<TransportInfo>()
    val nestedLifetimeDefinition = this.lifetime.createNested()
    val counter = attemptCounter.getAndIncrement()
    val attemptId = decrypt(1516742040 + (-4657).toChar().code, -1516873110 - -(-5333).toChar().code, stringKey) + counter
    lifetime.onTermination {
      if (LOG.isDebugEnabled) {
        LOG.debug(attemptId + decrypt(-665835600 - -29332, 665835600 - 27102, 82922267796332L.toInt()))
      }
    }
    val failedCreators = AtomicInteger()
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
        val failed = failedCreators.incrementAndGet()
        nestedLifetimeDefinition.terminate(true)
        if (failed == creators.size) {
          linkInfoCompletable.completeExceptionally(
            ConnectionException(attemptId +
                                decrypt(-1919651220 - -32530, -1919651220 - -6175, finishKey) + creators.size +
                                decrypt(-1919651220 - -32531, -1919651220 - -13294, finishKey) + counter +
                                decrypt(-1919651220 - -32528, -1919651220 - -9928, finishKey))
          )
        }
      }

      ConnectionCoroutines.getInstance().scope().launch(ConnectionCoroutines.dispatcher()) {
        try {
          val transportInfo = creator.create(nestedLifetimeDefinition, counter)
          if (transportInfo != null) {
            registerTransport(creatorPrefix, transportInfo)
            if (checkTransport(creatorPrefix, transportInfo)) {
              linkInfoCompletable.complete(transportInfo)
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
    val selectedLink = withTimeoutOrNull(timeout) {
      linkInfoCompletable.await()
    } ?: error(decrypt(1516742040 + (-4651).toChar().code, -1516873110 - -(-18005).toChar().code, stringKey) + timeout)
    LOG.info(attemptId + decrypt(1516742040 + (-4650).toChar().code, -1516873110 - -(-8352).toChar().code, stringKey) + selectedLink.name)
    return selectedLink
  }

  private fun registerTransport(creatorName: String, transportInfo: TransportInfo) {
    LOG.info(creatorName +
             decrypt(-1416080280 + -(-22565).toChar().code, 1416080280 + (-24495).toChar().code, 104370584147363L.toInt()) +
             transportInfo.name)

    val result = FrameSerializer.frameFor(transportInfo.descriptor())
    val transportFuture = transportInfo.frameSink()
    transportFuture.send(result as Frame)
  }

  private suspend fun checkTransport(creatorName: String, transportInfo: TransportInfo): Boolean {
    val stringKey = 42949435680447L.toInt()
    val timeout = ConnectionTimeouts.checkTimeout().get()
    LOG.info(creatorName +
             decrypt(-237236700 + -(-4460).toChar().code, 237236700 + (-13042).toChar().code, stringKey) + transportInfo.name +
             decrypt(-237236700 + -(-4463).toChar().code, -237236700 + -(-3234).toChar().code, stringKey) + timeout)
    val result = withTimeoutOrNull(timeout) {
      transportInfo.await()
    }
    if (result == null) {
      if (LOG.isDebugEnabled) {
        LOG.debug(creatorName + decrypt(-237236700 + -(-4462).toChar().code, 237236700 + (-12573).toChar().code, stringKey) + timeout)
      }
      return false
    }

    val connectionTransport = result as? ReadyTransport
    if (connectionTransport == null) {
      LOG.warn(creatorName + decrypt(-237236700 + -(-4465).toChar().code, -237236700 + -(-7901).toChar().code, stringKey) + result)
      return false
    }
    return connectionTransport.isConnected()
  }
}
