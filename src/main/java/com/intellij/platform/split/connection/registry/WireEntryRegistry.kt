/*
 * Keeps a concurrent map from client id to wire entry and removes entries through two background
 * loops started by the constructor. One loop disposes entries whose recorded disconnect time is
 * older than the timeout. The other disposes entries that have a stamp and whose client memory
 * usage is above a limit. Entries come in through register, which ties the map slot and a
 * WireStats record to the session's protocol lifetime; dispose removes an entry and closes its
 * connection on the EDT. The shared state is disconnectedAt: updateTimestamp sets it from a
 * reflectively read clock, markDisconnected clears it, and both loops only act on entries where it
 * is set. All log and error text comes from the companion's pool, which is unpacked once when the
 * companion initializes and resolved lazily by text.
 */
package com.intellij.platform.split.connection.registry

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.lifecycle.TransportInfo
import com.intellij.platform.split.connection.config.settings.timeouts.ConnectionTimeouts
import com.intellij.platform.split.connection.widget.WireStats
import com.intellij.platform.split.connection.widget.WireStatsRegistryService
import com.jetbrains.codeWithMe.model.ReflectionHandles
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

/**
 * A null setting falls back as follows: interval to ConnectionTimeouts.checkInterval, and
 * maxIdleMillis to ConnectionTimeouts.memoryLimit. Timeout has no fallback, so with a null timeout
 * isExpired never reports an entry and getTimeout throws. The lifetime bounds both background
 * loops and the coroutines that dispose launches.
 */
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

  /**
   * The termination log is hooked before any loop starts. Each loop is launched on Dispatchers.IO
   * inside the registry lifetime, and runWhileAlive rechecks that lifetime every round, so ending
   * it stops both loops.
   */
  init {
    // The seed is the low 32 bits of the Long; text combines it with each index to pick a pool
    // slot.
    val key = 16616740059592L.toInt()
    val logger = logger()
    // With the lambda form, the configuration string is only assembled when debug logging is
    // enabled.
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
      // This loop calls expireAll every interval. That disposes entries whose disconnect stamp is
      // older than the timeout, which is why a timeout must exist before it starts.
      lifetime.launch(Dispatchers.IO) {
        runPeriodicExpiry(lifetime, getInterval())
      }
    }
    if (connectAutomatically) {
      // This loop calls checkAll every interval. It only looks at entries whose disconnectedAt is
      // set and disposes those above the memory limit.
      lifetime.launch(Dispatchers.IO) {
        runPeriodicCheck(lifetime, getInterval())
      }
    }
  }

  /**
   * Callers reach this either after isExpired has confirmed the timeout is non-null, or on purpose
   * in init. Anywhere else, a null timeout ends in an IllegalStateException.
   */
  private fun getTimeout(): Duration {
    if (this.timeout != null) {
      return this.timeout
    }
    throw IllegalStateException(text(306310590 - 54441, -306310590 + 34518, 108834777552632L.toInt()))
  }

  /**
   * The constructor value wins; otherwise the setting is read and converted from a Kotlin to a
   * java.time Duration. The loops call this once when they start, so later setting changes do not
   * alter a running loop's pause.
   */
  private fun getInterval(): Duration {
    val interval = this.interval
    if (interval != null) {
      return interval
    }
    return ConnectionTimeouts.checkInterval.value.toJavaDuration()
  }

  /**
   * The result is compared with the client's memoryUsage and printed by formatSize as a byte
   * count. The setting is read on each call, so a change takes effect on the next pass.
   */
  private fun getMemoryLimit(): Long {
    val maxIdleMillis = this.maxIdleMillis
    if (maxIdleMillis == null) {
      return ConnectionTimeouts.memoryLimit.value
    }
    return maxIdleMillis
  }

  val size: Int
    get() = entries.size

  /**
   * This enables the `id in registry` syntax. It is a plain key lookup that also writes an info
   * log line each time.
   */
  operator fun contains(clientId: ClientId): Boolean {
    val key = 35367821575595L.toInt()
    val containsKey = entries.containsKey(clientId)
    logger().info(text(-1234024050 - 65349, -1234155120 + 50963, key) + clientId.value +
                  text(-1234024050 - 65348, -1234155120 + 55938, key) + containsKey)
    return containsKey
  }

  /**
   * This is the non-null form of find: it throws IllegalStateException naming the id when nothing
   * is mapped. Disconnect and isStale depend on this throw.
   */
  fun getEntry(clientId: ClientId): WireEntry {
    val key = 24641676614159L.toInt()
    return find(clientId)
           ?: throw IllegalStateException(text(1449240990 + 11338, 1449240990 + 18496, key) + clientId.value +
                                          text(1449240990 + 11339, -1449240990 + 4954, key))
  }

  /**
   * Returns null for an unknown id and logs every lookup at info. Methods built on it, such as
   * getChannel and removeIfPresent, therefore log more than once per call.
   */
  fun find(clientId: ClientId): WireEntry? {
    val key = 47172806938748L.toInt()
    val wireEntry = entries[clientId]
    logger().info(text(1181202840 - 55807, -1181202840 + 56905, key) + clientId.value +
                  text(1181202840 - 55808, -1181071770 - 63986, key) + wireEntry)
    return wireEntry
  }

  /**
   * Copying matches into a LinkedHashMap keeps the order in which the concurrent map's iterator
   * produced them. The returned list is a snapshot: iteration is weakly consistent, so entries
   * added or removed during the scan may or may not show up.
   */
  fun filter(filter: (ClientId, WireEntry) -> Boolean): List<WireEntry> {
    val result = LinkedHashMap<ClientId, WireEntry>()
    for ((clientId, wireEntry) in entries) if (filter(clientId, wireEntry)) result[clientId] = wireEntry
    return result.values.toList()
  }

  /**
   * There are two distinct null results, each with its own log line: no entry for the id, or an
   * entry whose client has no transportInfo.
   */
  fun getChannel(clientId: ClientId): TransportInfo? {
    val key = 44076914169802L.toInt()
    logger().info(text(1959758640 + 3328, -1959758640 + 1732, key) + clientId.value)
    val wireEntry = find(clientId)
    if (wireEntry == null) {
      logger().info(text(1959758640 + 3331, -1959758640 - 23192, key) + clientId.value +
                    text(1959758640 + 3330, -1959758640 - 404, key))
      return null
    }
    val channel = wireEntry.session.client.transportInfo
    if (channel == null) {
      logger().info(text(1959758640 + 3333, 1959758640 + 11178, key) + wireEntry.session.client.name)
      return null
    }
    logger().info(text(1959758640 + 3332, 1959758640 + 26091, key) + clientId.value)
    return channel
  }

  /**
   * The creator runs only when find returns null. Its result then goes through register, so it is
   * subject to register's duplicate-id check.
   */
  fun getOrCreate(clientId: ClientId, creator: () -> WireEntry): WireEntry {
    val existing = find(clientId)
    if (existing != null) {
      return existing
    }
    val wireEntry = creator()
    register(clientId, wireEntry)
    return wireEntry
  }

  /**
   * Returns a snapshot list; later registrations or removals do not change it.
   */
  fun getAll(): List<WireEntry> {
    return entries.values.toList()
  }

  /**
   * The display name is read once and reused in every log line. The stats record is created
   * outside the bracket so the same instance is added on open and removed on close.
   */
  fun register(clientId: ClientId, wireEntry: WireEntry) {
    val key = 28577810666252L.toInt()
    val name = wireEntry.session.client.displayName
    logger().info(text(-901761600 + 26430, -901761600 + 47667, key) + name +
                  text(-901761600 + 26429, -901761600 + 26336, key) + clientId.value +
                  text(-901761600 + 26428, -901761600 + 44827, key))
    // When the client has no transportInfo, the safe call passes a null delay channel to
    // WireStats.
    val stats = WireStats(name, wireEntry.session.client.transportInfo?.getDelayChannel())
    // The first lambda runs now and the second runs when the session's protocol lifetime ends, so
    // the map entry and its stats live only as long as that session.
    wireEntry.session.protocol.lifetime.bracketIfAlive(
      {
        // putIfAbsent makes the check and the insert one atomic step. A second registration for
        // the same id throws instead of replacing the entry, and because the throw comes first,
        // its stats are never added.
        val existing = entries.putIfAbsent(clientId, wireEntry)
        if (existing != null) {
          val openKey = 42237450671747L.toInt()
          throw IllegalStateException(text(742249410 + 17763, -742249410 - 39065, openKey) + clientId.value +
                                      text(742249410 + 17764, 742249410 + 22960, openKey) + existing.session.client.displayName +
                                      text(742249410 + 17765, 742249410 + 19587, openKey))
        }
        WireStatsRegistryService.getInstance().registeredWires.add(stats)
      },
      {
        // The two-argument remove only deletes the mapping if the id still points at this exact
        // entry. It will not evict a different entry registered later under the same id. The stats
        // record is removed either way.
        entries.remove(clientId, wireEntry)
        WireStatsRegistryService.getInstance().registeredWires.remove(stats)
        val closeKey = 43214698096438L.toInt()
        logger().info(text(-1262859450 + 40331, -1262859450 + 33185, closeKey) + clientId.value +
                      text(-1262859450 + 40263, -1262859450 + 33791, closeKey))
      },
    )
    logger().info(text(-901761600 + 26427, 901761600 - 50305, key) + name +
                  text(-901761600 + 26426, -901761600 + 25648, key) + clientId.value +
                  text(-901761600 + 26425, -901761600 + 37364, key))
  }

  /**
   * Unlike removeIfPresent, an unknown id makes getEntry throw here.
   */
  fun disconnect(id: ClientId) {
    logger().info(text(-795070620 + 44020, 795070620 - 39695, 65853938504876L.toInt()) + id.value)
    val wireEntry = getEntry(id)
    dispose(wireEntry)
  }

  /**
   * Removal happens at once on the caller's thread, while closing runs later on the EDT. The
   * ModalityState.any() context lets that close run even while a modal dialog is showing.
   */
  private fun dispose(wireEntry: WireEntry) {
    val key = 63401947693430L.toInt()
    val session = wireEntry.session
    // The key comes from session.client.clientId, not from the id the caller looked up.
    val removed = entries.remove(session.client.clientId) // drop from registry
    logger().info(text(-359525010 + 14671, 359525010 - 4440, key) + session.client.displayName +
                  text(-359525010 + 14670, -359525010 + 4525, key) + session.client.clientId.value)
    val edtDispatcher = Dispatchers.EDT + ModalityState.any().asContextElement()
    // The close is awaited only if this call removed something. A second dispose of the same entry
    // finds nothing to remove and does not close again.
    lifetime.launch(edtDispatcher) {
      if (removed != null) {
        session.conn.close().await()
      }
    }
  }

  /**
   * Does nothing for an unknown id; otherwise it behaves like disconnect.
   */
  fun removeIfPresent(clientId: ClientId) {
    val key = 3796601469989L.toInt()
    logger().info(text(-149681940 + 43777, 149681940 - 55773, key) + clientId.value)
    val wireEntry = find(clientId)
    logger().info(text(-149681940 + 43734, -149681940 + 36616, key) + clientId.value +
                  text(-149681940 + 43774, -149681940 + 61275, key) + (wireEntry != null))
    if (wireEntry != null) dispose(wireEntry)
  }

  /**
   * Does not remove or close anything. For a known id it only stamps disconnectedAt through
   * updateTimestamp, which starts the window that isExpired and expireIfStale act on.
   */
  fun disconnectIfPresent(id: ClientId) {
    val key = 72435584101383L.toInt()
    logger().info(text(960612030 + 23819, 960612030 + 47043, key) + id.value +
                  text(960612030 + 23820, 960612030 + 23448, key))
    val wireEntry = find(id)
    if (wireEntry == null) {
      logger().info(text(960612030 + 23842, 960612030 + 16664, key) + id.value +
                    text(960612030 + 23821, 960612030 + 17775, key))
      return
    }
    updateTimestamp(wireEntry)
  }

  /**
   * Overwrites any earlier stamp, so a repeated call restarts the timeout window. With a 10-minute
   * timeout, a stamp at 12:00 and another at 12:05 makes the entry expire at 12:15.
   */
  fun updateTimestamp(wireEntry: WireEntry) {
    val key = 52200493552239L.toInt()
    // the current time is read through a reflectively resolved static method
    val args = ReflectionHandles.noArgs()
    val method = ReflectionHandles.method(1433041474528665417L, 52200493552239L)
    // The method is invoked statically with a null receiver, and its result must be a boxed Long
    // or the cast throws.
    val rawTime = try {
      method.invoke(null, *args) as Long
    }
    catch (e: InvocationTargetException) {
      // Rethrowing the target exception lets callers see the clock's own failure rather than the
      // reflection wrapper.
      throw e.targetException
    }
    val name = wireEntry.session.client.displayName
    // Instant carries no time zone, so the pattern's date and time fields need withZone to format.
    // The formatted text is used only for the log; the raw millis are what get stored.
    val formatted = dateFormat.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(rawTime))
    logger().info(text(-538959840 + 15757, 538959840 - 1161, key) + name +
                  text(-538959840 + 15758, 538959840 - 19486, key) + formatted +
                  text(-538959840 + 15759, 538959840 - 23866, key) + rawTime)
    // isExpired reads this value as epoch milliseconds.
    wireEntry.disconnectedAt = rawTime
  }

  /**
   * Applies the timeout rule to one entry: if it is expired, dispose it; otherwise only log at
   * debug.
   */
  private fun checkEntry(wireEntry: WireEntry) {
    val key = 25000459715534L.toInt()
    val name = wireEntry.session.client.displayName
    logger().debug {
      text(-544989060 + 60301, 544857990 + 53759, key) + name + text(-544989060 + 60300, 544857990 + 56704, key)
    }
    if (isExpired(wireEntry)) {
      // getTimeout cannot throw inside this message, because isExpired only returns true when a
      // timeout is set.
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

  /**
   * Applies the memory rule, but only to entries that have a disconnect stamp. The comparison is
   * strictly greater, so usage equal to the limit keeps the entry.
   */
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
    // For example, usage of 629,145,600 bytes against a limit of 536,870,912 exceeds it, so the
    // entry is disposed.
    if (usage > getMemoryLimit()) {
      logger().info(text(692180670 - 9254, -692180670 - 5486, key) + name +
                    text(692180670 - 9278, 692180670 - 11760, key) + formatSize(usage) +
                    text(692180670 - 9277, -692180670 - 9572, key) + formatSize(getMemoryLimit()))
      dispose(wireEntry)
    }
    else {
      logger().debug {
        text(692180670 - 9254, -692180670 - 5486, key) + name +
        text(692180670 - 9276, 692180670 - 2081, key) + formatSize(usage) +
        text(692180670 - 9275, -692180670 + 20517, key) + formatSize(getMemoryLimit())
      }
    }
  }

  /**
   * Runs the same pass as the periodic expiry loop and can also be called directly. Iterating a
   * ConcurrentHashMap while dispose removes from it does not throw
   * ConcurrentModificationException.
   */
  fun expireAll() {
    val key = 106185614602L.toInt()
    logger().debug { text(-1188542760 - 39935, 1188542760 + 44137, key) + entries.size }
    entries.values.forEach { wireEntry ->
      checkEntry(wireEntry)
    }
  }

  /**
   * Runs one memory pass over a weakly consistent view of the entries; disposals during the pass
   * do not break the iteration.
   */
  private fun checkAll() {
    val key = 77025881891141L.toInt()
    logger().debug { text(-61602900 + 27368, -61602900 + 31189, key) + entries.size }
    entries.values.forEach { wireEntry ->
      expireIfStale(wireEntry)
    }
  }

  /**
   * Does nothing for an unknown id. Otherwise it clears the stamp, which takes the entry out of
   * both the timeout check and the memory check until it is stamped again.
   */
  fun expire(clientId: ClientId) {
    val wireEntry = find(clientId)
    if (wireEntry != null) {
      markDisconnected(wireEntry)
    }
  }

  /**
   * Setting null here makes isExpired return false and makes expireIfStale skip the entry.
   */
  fun markDisconnected(wireEntry: WireEntry) {
    val key = 93309164150319L.toInt()
    logger().info(text(999670890 - 45696, -999670890 + 29968, key) + wireEntry.session.client.displayName +
                  text(999670890 - 45675, -999670890 + 21016, key))
    wireEntry.disconnectedAt = null
  }

  /**
   * Returns isStale's answer, and throws through getEntry when the id is not registered.
   */
  @TestOnly
  fun containsForTest(clientId: ClientId): Boolean {
    return isStale(clientId)
  }

  private fun isStale(id: ClientId): Boolean {
    return isExpired(getEntry(id))
  }

  /**
   * There are three outcomes: no timeout or no stamp gives false; otherwise the result is whether
   * the current time has reached stamp plus timeout.
   */
  private fun isExpired(wireEntry: WireEntry): Boolean {
    val key = 132643717748881L.toInt()
    val name = wireEntry.session.client.displayName
    logger().debug {
      text(-2052162990 - 41726, 2052162990 + 61546, key) + name + text(-2052162990 - 41740, 2052162990 + 43883, key)
    }
    if (this.timeout == null) {
      logger().debug {
        text(-2052162990 - 41726, 2052162990 + 61546, key) + name + text(-2052162990 - 41739, 2052162990 + 56345, key)
      }
      return false
    }
    val disconnectedAt = wireEntry.disconnectedAt
    if (disconnectedAt == null) {
      logger().info(text(-2052162990 - 41726, 2052162990 + 61546, key) + name +
                    text(-2052162990 - 41742, -2052162990 - 51663, key))
      return false
    }
    else {
      // For example, a stamp of 1,000,000 ms with a 5-minute timeout (300,000 ms) gives a deadline
      // of 1,300,000.
      val deadline = disconnectedAt + getTimeout().toMillis()
      // the current time is read through a reflectively resolved static method
      val args = ReflectionHandles.noArgs()
      val method = ReflectionHandles.method(-7413636942981278281L, 132643717748881L)
      val now = try {
        method.invoke(null, *args) as Long
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
      // Using >= means an entry checked exactly at its deadline already counts as expired.
      if (now >= deadline) {
        logger().info(text(-2052162990 - 41726, 2052162990 + 61546, key) + name +
                      text(-2052162990 - 41754, -2052162990 - 32245, key) + wireEntry)
        return true
      }
      else {
        // Integer division truncates both values. With a deadline of 1,300,000 and now at
        // 1,150,000, timeLeft is 150 seconds and minutesLeft is 2.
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

  /**
   * The moniker string labels this loop's start and error log lines.
   */
  private suspend fun runPeriodicCheck(lifetime: Lifetime, delay: Duration = getInterval()) =
    runWhileAlive(lifetime, delay, text(-268562430 - 35874, 268562430 + 28775, 97890626030671L.toInt()), ::checkAll)

  private suspend fun runPeriodicExpiry(lifetime: Lifetime, delay: Duration = getInterval()) =
    runWhileAlive(lifetime, delay, text(-1005700110 - 8958, 1005700110 + 2490, 64462158452572L.toInt())) { expireAll() }

  /**
   * Each round runs the action first and then waits, so the first pass happens right away.
   * CancellationException is rethrown so cancellation is not swallowed. Any other failure is
   * logged at error and the loop goes on, so one bad pass does not stop later ones. The loop ends
   * once the lifetime dies or the coroutine is cancelled, which also interrupts the delay.
   */
  private suspend fun runWhileAlive(lifetime: Lifetime, delay: Duration, moniker: String, action: () -> Unit) {
    val key = 40024285945638L.toInt()
    logger().info(text(-514318680 + 45536, 514318680 - 57644, key) + moniker +
                  text(-514318680 + 45539, 514318680 - 33784, key) + delay)
    while (lifetime.isAlive && currentCoroutineContext().isActive) {
      try {
        action()
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (t: Throwable) {
        logger().error(text(-514318680 + 45538, -514318680 + 45370, key) + moniker +
                       text(-514318680 + 45533, 514318680 - 26404, key) + t.message, t)
      }
      delay(delay)
    }
  }

  /**
   * Prints the raw byte count followed by whole megabytes; 3,000,000 bytes prints with 2 as the
   * megabyte part.
   */
  private fun formatSize(bytes: Long): String {
    val key = 26705860312521L.toInt()
    val mb = toMegabytes(bytes)
    return "$bytes${text(-246280530 - 40006, -246280530 - 45513, key)}$mb${text(-246280530 - 40005, -246280530 - 47776, key)}"
  }

  /**
   * Two integer divisions round down, so 1,048,575 bytes gives 0 and 5,242,880 gives 5.
   */
  private fun toMegabytes(bytes: Long): Long {
    return bytes / 1024 / 1024
  }

  private fun logShutdown() {
    logger().info(text(1313452470 + 61274, -1313583540 + 65528, 99876483034807L.toInt()))
  }

  /**
   * Companion properties initialize in declaration order, and the later ones read the earlier ones
   * while they initialize.
   */
  companion object {
    /**
     * These seven values repeat along each chunk in unpack. They must be declared before
     * ENCODED_STRINGS because loadStrings reads them during companion initialization.
     */
    private val POOL_MASK = intArrayOf(67, 42, 43, 63, 69, 38, 91)

    /**
     * text indexes this 256-entry table with the low byte of an entry's first encoded character,
     * masked with 0xff, to get that entry's shift.
     */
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

    /**
     * Holds the still-encoded entries. text decodes one on first use and keeps the result in
     * STRING_CACHE.
     */
    private val ENCODED_STRINGS: Array<String?> = loadStrings()

    /**
     * Same size as the pool; cache slot i holds the decoded form of pool slot i.
     */
    private val STRING_CACHE = arrayOfNulls<String>(82)

    /**
     * Declared after SUBSTITUTION, ENCODED_STRINGS and STRING_CACHE because its initializer calls
     * text, which reads all three.
     */
    private val dateFormat: DateTimeFormatter =
      DateTimeFormatter.ofPattern(text(-1372696110 - 36158, 1372696110 + 22472, 28701893692206L.toInt()))

    /**
     * Both unpack calls fill the same pool, and the second starts at the count the first returns,
     * so their chunks sit back to back. Together they must fit in the 82 slots.
     */
    private fun loadStrings(): Array<String?> {
      val pool = arrayOfNulls<String>(82)
      val count = unpack("\u001cut`\u001ay\u0004\u001c2\u00108\u00c6\u0004z0k\u009c\u000cW\u0086\u00ad\u008d\u0082:B\u00bb\u0012N\u00efz\u00ce\u000b\u00ff\u00b9\u0006\u0002\u00c5\u00b0\u00a4\u0085\u0014l\u00c2mx\u0081I\u00c2\u00a2F/W\u0001\u00b0\u0005+\u00c5qu\u000b\u00b6\u00acv\u0092\u0018\u0004\u009ffi\u0094\u0082\u000b\u0087\u00b5R\u00bd\u00c1kXj\u0080\u00d3\u008c\u000c\u00aeZjGa\u00d3k~Md\u0098Q\u0010\u000c\u00cc:\u009e\u00f6\u0088\u00a3Q\u0015o\u00a9}\u00e5\u00d4y=2`\u0087n\u00fbF\u00a3\u00a8s\u009e\u00ea\u0006\u0016Y~\u00d1t\u00e8d\u008d\u0098\u00f0\u00e3\u00bb\u00a1htI_\u009e\u00ab\u00bcEL\u001e\u008b\u009f\u008f,\u00e0\u00fd\u009f;)\u00fe\u0090T?\u008e\u00962", 8, 114, pool, 0)
      unpack("#JK_%F;#JK_%F;#JK_%F;#JK_%\u0001#\u0010\u0006P\"bB\u00fa|\u000b\u00a9\u00b8\u00e3\u00b5\u00dd\u008beW\u0002;0\u0001#\u000b\u00e8C\u0001\u00b3N\u001b\u00b8\u0084\u0098\u008a\u000e\u0012\u00a5\u00c5DB?&'\u0005\u00c9F\u00fc\u00acB\u00b2S{a\u00a9\u0011\u0005&\u00ad\u00b3\u0086%<\u00d6`\u00df[w(}L\u00b7\u00ad\u0004<\u00ac:\u00a3\u0001##\u0081\u0019=T\u0088\u00c7%\u0018\u00ff\u00f0\u009a\u00d0:\u0092aJ\u00ddL-\u0092aC\u008592v!{\u008e\u0082\u0010J\u00ec\u00d1\u0009\u0013d\u00f7\u008c\u0095\u0018|5\u00f0\u00ac\u00f2\u00d38\u0000X\u0005*-f\u00e2\u000eGT\u0088_V8\u008b\u00ff\u0086f\u009dz\u009a\u00ae\u001cMV\u00a9\u00a2\u00a7\u00ea\u00b1\u0000@\u00d5\u009a\u0088j\u0085o7\u00a3\u00e4\u00fba\u00ca\u0010\u00b4\u00c3\u008c\u0096\u0009F\u001b\u00e8\u0012\u0005\u008eZ'.\u008b\u0096\u00ca\u00d0\u00d6\u00e0!\u00c0\u00021\u0095:5\u000f\u008d\"\u0092\u00f0+\u00b8\u0001#\u0001#\u0001#\u0011loU\u00d3\u0096o\u00bd\u0006\u00b25\u00eb\u00e1\u00a4f\u001cH8\u0009W_\u0087=R\u0006w\u001e\u00c8\"\u0008\u00cddf>T\u008ed8\u00db\u0090\u009e\u00f6d\u00ed\u001e\u00c00\u008a2\u000e\u00c8\u00fdSB\u000c\u00e5\u00c1\u00bb\u00e1\u0098\u0086@\u00d4\u0010\u0009z\u00f9q\u0003;\u000f\u008c\u00e8nj\u0096%.\u00e6|\u000c\u00d3J\u0096\u000f\u00b4\u009b\u00c9v\u0018C / ;-\u00eezH\u00cc\u00a8\u001dl\u00ed\u008c5H\u00ba\u00838\u0087\u00ae\u00ee\u009d\u009c\u00c1~r\u00c8g_Y\u000c\u00c4\u008b\u00d6\u00152\u00f6^g}\u00a8T\u00b0\u00ef\u000c\u0005\u00d1\u00a6\u00ae_8*\u001d\u00ab;\u00e1\rI\u009b\u00ca\u007fv\u00b9\u00fa\u00d7\u0006\u0010\u00b5\u00e7\u008f\u0009\u00d9\u00f3V\u00a8h\u00b40H \u0001#\u001c\u0000)\u00d2\u001d(m\u00c4\u00ed\u00be\u00f2\u0001\u00fc\u0081\u00a2\u00eer\u00e9\u0092\u009d\u00ad\u00f2\u00cd\u00b4\u00b2{/\u00d3(\u000e\u00fb<\u0003X\u00ff\u008e\u0010\u0082\u00df\u007f\u00c9s\u00ef\u00b1'\u009a@\u00ac\u0001l\u00ac\u008a\u00d5w\u00e2<\u0007\u00e7Z\u00d2u\u00daB\u00fe\u0081\u000e\u0093\u00d9\u00fa+\u00d6\u00d7\u00ecy\u009e\u00ca\u00efT\u0090\u00fb\u00f5\u00f0\u00a4\u0003\u000fn\u000e\u00aa\u001d\u00f5^\u00e8\u00f3\u0018!\u00ad\u0098\u0018\u00a88,}\u00d2\u00cf\u008f\u00eav\u00c2\u00ec\u00a6\u009a\u00b2\u00a7\u000bk\u00ae\u0090\u0081D\u00e7\u00e6hY\u00e5\u0017\u0005T\u00e4q9K=\u00d8\u00eds=,\u00e2\u0098\u0092\u00ab\u00e0_\u00daT\u0001#\u0005\u00cc(\u00f1\u00ba\u00e6\u0011\u0019\u0008\u00c9\u0004\u00da\u00d7-u\u00c6\u00c9\u00fb\u0097\u00c4\u000crt\u0084\u000c\u00c9\u00f5Rt(\u00b6\u00f8\u009a\u00b2\u00a32\u008d\u000e\u0085`Y\u0094M\u00d1\u00d6z\u00fc\u0014L\u00ad\u008d\u00be\u000e\u008e\u00a5\u00bav*\u00f5^\u00e0r\u008e\u009c\u007f\u00b0Z\u00059\u00cbO\u00c61\u0014\u0095\u00c6PP\u00a3\\(?\u0002\u00df\u0082\u0086k\u00cb/\u0084\u00ab\u009f\u00f0\u00f4\u001d\u0085b\u000e\u009f\u009e\u00f1\u00b6<\u009f\u00e6\u00ad\u00a5\u00fa=\u00d5\u008cV\u00d7\u00ac\u008e\u00c9\u0000{\u00bbL\u00ff7\u00e3\u00e8\u000ej\u0003'\u00b3\u00bbg\u0012\u0082\u000c\u0084<\u00d7@\u00bd\u001a\u00ba\u00ef\u00a7\u0007N\u0089\u00b4T\u0091G\u00ce\u00c5r\u00e4\u00f5\u009bH\u00ac`\u0016\u00a9Z\u008c\u00cfX\u0083,\u000f\u00c8\u0011\u00e3\u0095\u0012r\u0083u\u009a\u00ab\u00b0\"`\u00cbo\u001e\u00cemb_\u00e7\u008a\u001ab!\u00db\u00c8\u0004\u009fp\u00d3\u00f7\u00f8\u00a2\u00abSK\u00b8\u00c74M\u008fn\u000fv\u0080\u00ad\u00cf\u00dcz>\u00d7~~\u0006\u00b5\u009cR8\u0016{\u00e4\u0016O\u00eb\u00e0\u00f9t\u00fe\u00fe\r\u0084\u00c1\"\u0016mH\u0087\u00a9@`\u00c9\u001a=\u00dbW\u0081WXfO\u001b/\u0011\u00e7\u00c7V\u00f1\u00f1p)\u0080)\u0084\u00dbbb\u00bca\u0014o\u008f\u008c=\u00b2H\u00a8\"\u00fc|D\u00ee\u00e0FR\u00d9\u00890\u00b7\u0081)9H\u001d\u0089k9(g#\u00a4\u00b7\u00cb\u00f4\u001c\u009c\u00ca\u00f2\u0007'\u00afm\u007f\u0097\u0005\u0087E\u009aZ\r5Gc\u008c\u00b1\u00b6-\u00fb\u00ae\u00b9\u00e2\u00da\u0001#7N\u0094 \nb\u00023\u0000@A\u00d7Ay\u008d\u00b7\u0008r\u00c84\u00017\u0001\u00e1I\u00efv\u00ff\u00ab\u00fd<\u00de\u00d9\u00a2t\u00dd\u0004\u0081jE\u00a8\u00c2\u00e7\u0006\u0082&\u0095\u00a0o3\u00f6K\u00d5\u00af\u008d\u0018,Y\u00c7\u00db\u0002\u00c1.NJ\u00aa.vku\u0093D\u0094\u0003\u00ee\u0087\u0090d\u00bcd\u00ab5\u00c3\u00e2\u0083\u00f9\u0015%\u0013\u00ee\n]\u0003\u00eem\u000b\u0003\u00c4\u00cc\u00d3d\u0016\u00c5\u0002H\u00ba\u00b3>\u000b\u00a2f\u00990\u001e\u00ad\u009f\u000e\u00f4?\\\u009a\u00b0HH\"5\u00fd\u00dfl\u00d2\u0084\u00d8\u00e3H \u000c\u00c4\u009d\u00c2G\u00dc\u00e0\u00b9.\u00e5\u0008\u0018\u00e5q\u008e \u001dJ\u009cU*8\u00a0m!\u00cf\u00f9\u0009\u00c5\u009b\u00d6\u0005U\u00c3\u00cd[\u0017\u00d0\u0010\u00b1g\u00c1\u0016b\u00ac\u00d6\u0007\u00964\u0007\u0095g:\u00d3[\u00c3\u00f9\u009d\u000cZ\u00c4\u00b0\u00bf\u00cc\u00de\u00af\u00f7\u00b9-\u00e3\u0005\u0004\u0002\u0098\u00e3\u00b8\u0005H\u00c2\u00e3h\u00d5\u000b^Etj\u00f3ve\u008cQ\u00d3|\u001c\u00e3\u00b1F\u00b6\u0000\u00ce\u000b\u0083\u0086u\u0080'\u00ae\u00d4\u00c4^\u00d3\u0093~\u00ea\u00b2\u00a0\u001a,\u0090\u00aa\u0016\r\u001eM\u00a7\u0095M\u0004\u00ed{\u0018\n\u0019\u00b5yz\u00a7a\u00ba\u00aa\u00d55\u00de\u001c\u001e\u0094\u009f\u0010\u0002k=\u0008\u00a0\r\u00ea_\u00a2\u00fd\u00a9\u00cf\u00b6\u00b9\u00f0o\u00cc\u00b6\u00f9\u0008y\u0090D\u00de\u00e04\u00bb\u00f9\u0009K\u00a3\u00e6JKL\u0095as\u0009\u00cf\u00b5\u001b\u00eb\u0086yB\u00bf%\u0001#\u0008&8>\u00c30\u00d4\u00f8\u00cc\u0004S5\u00ab\u00f59\u008e\u008a\u00b9\u00ee\u00efC\u00abPpU\u00a0\u0001\u00b2+\u000f\u008d\u00c1\u000e\"D\u00c4\u00ca\u00ddRo#\u000e\u00ffG\u0092\u0091\u0081\u001d4\u00fb\u000c\u00a6pb\u00d6\u00ce\u00869\u009b\u00cbbX\u00af\u00e5\u007fR\r9K\u0090\u0014p\u00122[\u00ff\u00b8\u00d0\u0013\u0011\u00ae\u00cc\u00aa\u00a5\u00ce\u00d9\u00a8\u00dc\u009a\u0081N\u00160\u00dbi\u00ad\u00d6\u0014\u0090L\u0083\u00e6\u00caY'\u009c\u007f\u00060\u00d6n\u00a7)_\u0019/\u00fa\u0085\u008a\u00a3\u00d6\u00eb\u00f8\u0083\u0018\u0016\u00f7\u009fa0\u00db\u0082f~\u00a3\u00fa\u00c0\u0010 \u008b&FV.\u00d3\u00bc\u00d5\u000e\u0095\u00fbPZ\u008f5F=]o\u00b6/\u0085\u00e6\u0083N\r:3s9\u00e0\u001bV\u009e\u00acr\u00c8\u0080z;\u0017\u001a=\u00cb\u0016\u00c6\u00fc\n5d\u00ed\u00da\u00d9\u0012W\r_\u00fc\u00c6U\u00ce\u00f3\u0002\u00b1", 26, 77, pool, count)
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
        // The loop stops only once a chunk ends at or beyond the end of the data.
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
      // The shift is computed from the still-encoded first character, before the loop overwrites
      // it.
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = key xor seed
      // Subtracting and then adding 256 keeps the key in 0..255. For example, a low byte of 16 and
      // a shift of 40 gives −24, which becomes 232.
      var even = (mixed and 0xff) - shift
      if (even < 0) {
        even += 256
      }
      // The odd key uses bits 8–15 of the combined value, with the same shift and the same
      // wraparound.
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) {
        odd += 256
      }
      // Even and odd positions use separate keys. After each character, its key is rotated right
      // by 3 within 8 bits (1 becomes 32) and XORed with the newly decoded character, so each
      // output depends on every earlier character of the same parity.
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
      // Interning and caching mean repeated calls for a slot return the same String instance
      // without decoding again.
      val decoded = String(chars).intern()
      STRING_CACHE[slot] = decoded
      return decoded
    }
  }
}
