package com.intellij.platform.split.connection.registry

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.lifecycle.TransportInfo
import com.intellij.platform.split.connection.config.settings.timeouts.ConnectionTimeouts
import com.jetbrains.codeWithMe.model.a
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.time.delay
import org.jetbrains.annotations.TestOnly
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.toJavaDuration

class WireEntryRegistry(
  private val lifetime: Lifetime,
  private val connectAutomatically: Boolean = true,
  private val verbose: Boolean = false,
  private val timeout: Duration? = null,
  private val interval: Duration? = null,
  private val maxIdleMillis: Long? = null,
) {
  // Entries keyed by client id
  private val entries = ConcurrentHashMap<ClientId, WireEntry>()

  init {
    val key = 16616740059592L.toInt()
    val logger = logger()
    logger.debug {
      text(-488366820 - 59130, 488366820 + 54786, key) + connectAutomatically +
      text(-488366820 - 59131, -488366820 - 47328, key) + verbose +
      text(-488366820 - 59132, -488497890 + 65500, key) + timeout?.let { Formats.formatDuration(it) } +
      text(-488366820 - 59125, 488366820 + 64281, key) + interval?.let { Formats.formatDuration(it) } +
      text(-488366820 - 59126, 488497890 - 62375, key) + maxIdleMillis
    }
    lifetime.onTermination(::logShutdown)
    if (verbose) {
      // fails early when no timeout is configured
      getTimeout()
      lifetime.launch(Dispatchers.IO) {
        runPeriodicExpiry(lifetime, getInterval())
      }
    }
    if (connectAutomatically) {
      lifetime.launch(Dispatchers.IO) {
        runPeriodicCheck(lifetime, getInterval())
      }
    }
  }

  private fun getTimeout(): Duration {
    if (this.timeout != null) {
      return this.timeout
    }
    throw IllegalStateException(text(306310590 - 54441, -306310590 + 34518, 108834777552632L.toInt()).toString())
  }

  private fun getInterval(): Duration {
    val interval = this.interval
    if (interval != null) {
      return interval
    }
    return ConnectionTimeouts.checkInterval.value.toJavaDuration()
  }

  private fun getMaxIdle(): Long {
    val maxIdleMillis = this.maxIdleMillis
    if (maxIdleMillis == null) {
      return ConnectionTimeouts.memoryLimit.value
    }
    return maxIdleMillis
  }

  val size: Int
    get() = entries.size

  operator fun contains(clientId: ClientId): Boolean {
    val key = 35367821575595L.toInt()
    val containsKey = entries.containsKey(clientId)
    logger().info(text(-1234024050 - 65349, -1234155120 + 50963, key) + clientId.value +
                  text(-1234024050 - 65348, -1234155120 + 55938, key) + containsKey)
    return containsKey
  }

  fun getEntry(clientId: ClientId): WireEntry {
    val key = 24641676614159L.toInt()
    return find(clientId)
           ?: throw IllegalStateException(text(1449240990 + 11338, 1449240990 + 18496, key) + clientId.value +
                                          text(1449240990 + 11339, -1449240990 + 4954, key))
  }

  fun find(clientId: ClientId): WireEntry? {
    val key = 47172806938748L.toInt()
    val w = entries[clientId]
    logger().info(text(1181202840 - 55807, -1181202840 + 56905, key) + clientId.value +
                  text(1181202840 - 55808, -1181071770 - 63986, key) + w)
    return w
  }

  fun filter(filter: (ClientId, WireEntry) -> Boolean): List<WireEntry> {
    val result = LinkedHashMap<ClientId, WireEntry>()
    for ((k, v) in entries) if (filter(k, v)) result[k] = v
    return result.values.toList()
  }

  fun getChannel(clientId: ClientId): TransportInfo? {
    val key = 44076914169802L.toInt()
    logger().info(text(1959758640 + 3328, -1959758640 + 1732, key) + clientId.value)
    val w = find(clientId)
    if (w == null) {
      logger().info(text(1959758640 + 3331, -1959758640 - 23192, key) + clientId.value +
                    text(1959758640 + 3330, -1959758640 - 404, key))
      return null
    }
    val channel = w.session.client.transportInfo
    if (channel == null) {
      logger().info(text(1959758640 + 3333, 1959758640 + 11178, key) + w.session.client.name)
      return null
    }
    logger().info(text(1959758640 + 3332, 1959758640 + 26091, key) + clientId.value)
    return channel
  }

  fun getOrCreate(clientId: ClientId, creator: () -> WireEntry): WireEntry {
    val existing = find(clientId)
    if (existing != null) {
      return existing
    }
    val w = creator()
    register(clientId, w)
    return w
  }

  fun getAll(): List<WireEntry> {
    return entries.values.toList()
  }

  fun register(clientId: ClientId, wireEntry: WireEntry) {
    val key = 28577810666252L.toInt()
    val name = wireEntry.session.client.displayName
    logger().info(text(-901761600 + 26430, -901761600 + 47667, key) + name +
                  text(-901761600 + 26429, -901761600 + 26336, key) + clientId.value +
                  text(-901761600 + 26428, -901761600 + 44827, key))
    wireEntry.session.protocol.lifetime.bracketIfAlive(
      {
        val existing = entries.putIfAbsent(clientId, wireEntry)
        if (existing != null) {
          val openKey = 42237450671747L.toInt()
          throw IllegalStateException(text(742249410 + 17763, -742249410 - 39065, openKey) + clientId.value +
                                      text(742249410 + 17764, 742249410 + 22960, openKey) + existing.session.client.displayName +
                                      text(742249410 + 17765, 742249410 + 19587, openKey))
        }
      },
      {
        entries.remove(clientId)
        val closeKey = 43214698096438L.toInt()
        logger().info(text(-1262859450 + 40331, -1262859450 + 33185, closeKey) + clientId.value +
                      text(-1262859450 + 40263, -1262859450 + 33791, closeKey))
      },
    )
    logger().info(text(-901761600 + 26427, 901761600 - 50305, key) + name +
                  text(-901761600 + 26426, -901761600 + 25648, key) + clientId.value +
                  text(-901761600 + 26425, -901761600 + 37364, key))
  }

  fun disconnect(id: ClientId) {
    logger().info(text(-795070620 + 44020, 795070620 - 39695, 65853938504876L.toInt()) + id.value)
    val w = getEntry(id)
    dispose(w)
  }

  private fun dispose(w: WireEntry) {
    val key = 63401947693430L.toInt()
    val x = w.session
    val removed = entries.remove(x.client.clientId) // drop from registry
    logger().info(text(-359525010 + 14671, 359525010 - 4440, key) + x.client.displayName +
                  text(-359525010 + 14670, -359525010 + 4525, key) + w.session.client.clientId.value)
    val edtDispatcher = Dispatchers.EDT + ModalityState.any().asContextElement()
    lifetime.launch(edtDispatcher) {
      if (removed != null) {
        x.conn.close().await()
      }
    }
  }

  fun removeIfPresent(clientId: ClientId) {
    val key = 3796601469989L.toInt()
    logger().info(text(-149681940 + 43777, 149681940 - 55773, key) + clientId.value)
    val w = find(clientId)
    logger().info(text(-149681940 + 43734, -149681940 + 36616, key) + clientId.value +
                  text(-149681940 + 43774, -149681940 + 61275, key) + (w != null))
    if (w != null) dispose(w)
  }

  fun disconnectIfPresent(id: ClientId) {
    val key = 72435584101383L.toInt()
    logger().info(text(960612030 + 23819, 960612030 + 47043, key) + id.value +
                  text(960612030 + 23820, 960612030 + 23448, key))
    val w = find(id)
    if (w == null) {
      logger().info(text(960612030 + 23842, 960612030 + 16664, key) + id.value +
                    text(960612030 + 23821, 960612030 + 17775, key))
      return
    }
    updateTimestamp(w)
  }

  fun updateTimestamp(w: WireEntry) {
    val key = 52200493552239L.toInt()
    // the current time is read through a reflectively resolved static method
    val handles = a.d()
    val method = a.d(1433041474528665417L, 52200493552239L)
    val rawTime = try {
      method.invoke(null, *handles) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    val name = w.session.client.displayName
    val formatted = dateFormat.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(rawTime))
    logger().info(text(-538959840 + 15757, 538959840 - 1161, key) + name +
                  text(-538959840 + 15758, 538959840 - 19486, key) + formatted +
                  text(-538959840 + 15759, 538959840 - 23866, key) + rawTime)
    w.disconnectedAt = rawTime
  }

  private fun checkEntry(wireEntry: WireEntry) {
    val key = 25000459715534L.toInt()
    val name = wireEntry.session.client.displayName
    logger().debug {
      text(-544989060 + 60301, 544857990 + 53759, key) + name + text(-544989060 + 60300, 544857990 + 56704, key)
    }
    if (isExpired(wireEntry)) {
      logger().info(text(-544989060 + 60303, 544857990 + 52673, key) + name +
                    text(-544989060 + 60313, 544989060 - 62346, key) + Formats.formatDuration(getTimeout()) +
                    text(-544989060 + 60312, -544857990 - 64214, key))
      dispose(wireEntry)
    }
    else {
      logger().debug {
        text(-544989060 + 60303, 544857990 + 52673, key) + name + text(-544989060 + 60302, 544989060 - 62229, key)
      }
    }
  }

  private fun expireIfStale(wireEntry: WireEntry) {
    val key = 136035191356765L.toInt()
    val name = wireEntry.session.client.displayName
    logger().debug {
      text(692180670 - 9254, -692180670 - 5486, key) + name + text(692180670 - 9274, 692180670 - 7705, key)
    }
    if (wireEntry.disconnectedAt == null) {
      logger().debug {
        text(692180670 - 9254, -692180670 - 5486, key) + name + text(692180670 - 9273, -692180670 + 6919, key)
      }
      return
    }
    val usage = wireEntry.session.client.memoryUsage
    if (usage > getMaxIdle()) {
      logger().info(text(692180670 - 9254, -692180670 - 5486, key) + name +
                    text(692180670 - 9278, 692180670 - 11760, key) + formatSize(usage) +
                    text(692180670 - 9277, -692180670 - 9572, key) + formatSize(getMaxIdle()))
      dispose(wireEntry)
    }
    else {
      logger().debug {
        text(692180670 - 9254, -692180670 - 5486, key) + name +
        text(692180670 - 9276, 692180670 - 2081, key) + formatSize(usage) +
        text(692180670 - 9275, -692180670 + 20517, key) + formatSize(getMaxIdle())
      }
    }
  }

  fun expireAll() {
    val key = 106185614602L.toInt()
    logger().debug { text(-1188542760 - 39935, 1188542760 + 44137, key) + entries.size }
    entries.values.forEach { w ->
      checkEntry(w)
    }
  }

  private fun checkAll() {
    val key = 77025881891141L.toInt()
    logger().debug { text(-61602900 + 27368, -61602900 + 31189, key) + entries.size }
    entries.values.forEach { w ->
      expireIfStale(w)
    }
  }

  fun expire(clientId: ClientId) {
    val w = find(clientId)
    if (w != null) {
      markDisconnected(w)
    }
  }

  fun markDisconnected(wireEntry: WireEntry) {
    val key = 93309164150319L.toInt()
    logger().info(text(999670890 - 45696, -999670890 + 29968, key) + wireEntry.session.client.displayName +
                  text(999670890 - 45675, -999670890 + 21016, key))
    wireEntry.disconnectedAt = null
  }

  @TestOnly
  fun containsForTest(clientId: ClientId): Boolean {
    return isStale(clientId)
  }

  private fun isStale(id: ClientId): Boolean {
    return isExpired(getEntry(id))
  }

  private fun isExpired(w: WireEntry): Boolean {
    val key = 132643717748881L.toInt()
    val name = w.session.client.displayName
    logger().debug {
      text(-2052162990 - 41726, 2052162990 + 61546, key) + name + text(-2052162990 - 41740, 2052162990 + 43883, key)
    }
    if (this.timeout == null) {
      logger().debug {
        text(-2052162990 - 41726, 2052162990 + 61546, key) + name + text(-2052162990 - 41739, 2052162990 + 56345, key)
      }
      return false
    }
    val ts = w.disconnectedAt
    if (ts == null) {
      logger().info(text(-2052162990 - 41726, 2052162990 + 61546, key) + name +
                    text(-2052162990 - 41742, -2052162990 - 51663, key))
      return false
    }
    else {
      val deadline = ts + getTimeout().toMillis()
      // the current time is read through a reflectively resolved static method
      val handles = a.d()
      val method = a.d(-7413636942981278281L, 132643717748881L)
      val now = try {
        method.invoke(null, *handles) as Long
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
      if (now >= deadline) {
        logger().info(text(-2052162990 - 41726, 2052162990 + 61546, key) + name +
                      text(-2052162990 - 41754, -2052162990 - 32245, key) + w)
        return true
      }
      else {
        val timeLeft = (deadline - now) / 1000
        val minutesLeft = timeLeft / 60
        logger().debug {
          text(-2052162990 - 41726, 2052162990 + 61546, key) + name +
          text(-2052162990 - 41741, -2052162990 - 36769, key) + timeLeft +
          text(-2052162990 - 41752, -2052162990 - 48382, key) + minutesLeft +
          text(-2052162990 - 41751, -2052162990 - 55050, key)
        }
        return false
      }
    }
  }

  private suspend fun runPeriodicCheck(lifetime: Lifetime, delay: Duration = getInterval()) =
    runWhileAlive(lifetime, delay, text(-268562430 - 35874, 268562430 + 28775, 97890626030671L.toInt()), ::checkAll)

  private suspend fun runPeriodicExpiry(lifetime: Lifetime, delay: Duration = getInterval()) =
    runWhileAlive(lifetime, delay, text(-1005700110 - 8958, 1005700110 + 2490, 64462158452572L.toInt())) { expireAll() }

  private suspend fun runWhileAlive(lifetime: Lifetime, delay: Duration, moniker: String, action: () -> Unit) {
    val key = 40024285945638L.toInt()
    logger().info(text(-514318680 + 45536, 514318680 - 57644, key) + moniker +
                  text(-514318680 + 45539, 514318680 - 33784, key) + delay)
    while (lifetime.isAlive && currentCoroutineContext().isActive) {
      try {
        action()
        delay(delay)
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (t: Throwable) {
        logger().error(text(-514318680 + 45538, -514318680 + 45370, key) + moniker +
                       text(-514318680 + 45533, 514318680 - 26404, key) + t.message, t)
      }
    }
  }

  private fun formatSize(bytes: Long): String {
    val key = 26705860312521L.toInt()
    val mb = toMegabytes(bytes)
    return "$bytes${text(-246280530 - 40006, -246280530 - 45513, key)}$mb${text(-246280530 - 40005, -246280530 - 47776, key)}"
  }

  private fun toMegabytes(bytes: Long): Long {
    val kb = bytes / 1024
    val mb = kb / 1024
    return mb
  }

  private fun logShutdown() {
    logger().info(text(1313452470 + 61274, -1313583540 + 65528, 99876483034807L.toInt()))
  }

  companion object {
    private val POOL_MASK = intArrayOf(67, 42, 43, 63, 69, 38, 91)

    private val SUBSTITUTION = intArrayOf(
      151, 243, 233, 68, 147, 254, 173, 94, 189, 18, 148, 134, 153, 109, 182, 9,
      25, 141, 102, 111, 107, 168, 117, 118, 251, 213, 154, 78, 95, 76, 158, 120,
      190, 185, 23, 174, 96, 126, 20, 135, 36, 2, 244, 142, 199, 133, 44, 218,
      62, 220, 246, 128, 216, 170, 29, 41, 215, 253, 127, 63, 169, 226, 223, 65,
      193, 166, 87, 3, 101, 175, 115, 72, 11, 145, 51, 162, 89, 33, 229, 144,
      98, 208, 124, 26, 172, 6, 248, 10, 66, 55, 227, 228, 161, 74, 45, 22,
      5, 54, 207, 237, 34, 56, 198, 176, 146, 214, 206, 75, 149, 57, 249, 129,
      219, 195, 217, 203, 204, 225, 17, 235, 108, 59, 15, 90, 205, 211, 159, 164,
      28, 106, 121, 125, 212, 81, 224, 73, 252, 88, 110, 131, 27, 139, 58, 155,
      250, 92, 231, 234, 191, 210, 238, 180, 71, 186, 239, 230, 93, 171, 69, 130,
      192, 48, 14, 188, 85, 53, 42, 187, 86, 240, 84, 40, 165, 37, 38, 13,
      61, 113, 181, 52, 100, 247, 152, 47, 119, 178, 179, 209, 184, 60, 183, 97,
      241, 49, 163, 7, 160, 194, 82, 222, 112, 156, 8, 157, 200, 143, 105, 1,
      140, 197, 70, 103, 35, 19, 30, 114, 245, 177, 167, 104, 64, 255, 16, 77,
      136, 242, 221, 232, 83, 138, 31, 116, 196, 99, 132, 122, 43, 236, 80, 150,
      39, 4, 67, 21, 24, 137, 50, 202, 79, 46, 123, 0, 12, 32, 201, 91,
    )

    private val ENCODED_STRINGS: Array<String?> = loadStrings()

    private val STRING_CACHE = arrayOfNulls<String>(82)

    private val dateFormat: DateTimeFormatter =
      DateTimeFormatter.ofPattern(text(-1372696110 - 36158, 1372696110 + 22472, 28701893692206L.toInt()))

    private fun loadStrings(): Array<String?> {
      val pool = arrayOfNulls<String>(82)
      val count = unpack("", 8, 114, pool, 0)
      unpack("", 26, 77, pool, count)
      return pool
    }

    // Splits length-prefixed chunks out of the data and unmasks each of them into the pool.
    private fun unpack(data: String, firstLength: Int, mask: Int, into: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = data.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (mask xor POOL_MASK[j % 7])).toChar()
        }
        into[count++] = String(chars).intern()
        offset += length
        if (offset >= data.length) {
          return count
        }
        length = data[offset].code
        offset++
      }
    }

    // Resolves an entry of the string pool and caches the result.
    private fun text(index: Int, key: Int, seed: Int): String {
      val slot = (index xor seed xor 0x4feb) and 0xffff
      STRING_CACHE[slot]?.let { return it }
      val chars = ENCODED_STRINGS[slot]!!.toCharArray()
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = key xor seed
      var even = (mixed and 0xff) - shift
      if (even < 0) {
        even += 256
      }
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) {
        odd += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor even).toChar()
          even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      STRING_CACHE[slot] = decoded
      return decoded
    }
  }
}
