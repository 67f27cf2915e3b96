/*
 * Backs a connection-configuration control-center widget: it turns ping values into display text,
 * applies user-set artificial delays to connection wires, and persists five duration settings to
 * an abstract component state. The class is built in declaration order, so the abstract hooks
 * (pings, wire registry, componentState) are read during base construction. The first init block
 * wires reconnection handling, and the second restores saved values before it subscribes to
 * changes. A direct-delay edit flows through onDirectPingDelayChanged into
 * delayPingDirectOneSideProperty and then into the current session's delay channel. A UI-delay
 * edit goes to a coroutine-backed processor instead.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.client.currentSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.mapIntoUiProperty
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.platform.split.connection.config.settings.ConnectionSettings
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionPropertyFactory
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigDurationStateProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.property.ConnectionStatus
import com.intellij.platform.split.connection.registry.WireEntryRegistry
import com.intellij.platform.split.connection.widget.WireStatsPresentationUtil
import com.intellij.platform.split.connection.widget.WireStatsRegistryService
import com.intellij.util.application
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseNotNull
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.jetbrains.annotations.ApiStatus

/**
 * Abstract model whose subclasses supply ping sources, the wire registry and the persisted state;
 * everything it subscribes to is bound to the constructor lifetime.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetModel(
  protected val lifetime: Lifetime,
  private val project: Project,
) {
    // Whether the widget is enabled
    val enabledProperty: IProperty<Boolean> = Property(service<ConnectionConfigurationWidgetService>().isEnabled())

    /**
     * Called from the base constructor, so an implementation must not depend on subclass fields
     * that are not yet set.
     */
    abstract fun getUiPings(project: Project): IPropertyView<Int>

    abstract fun getDirectPings(project: Project): IPropertyView<Int>

    abstract fun getWireStorage(): WireEntryRegistry

    // Presentation of the direct pings
    val pingsDirectProperty: IPropertyView<String> =
        getDirectPings(project).mapIntoUiProperty(lifetime) { delayPresentation(it) }

    // Presentation of the UI pings
    val pingUiProperty: IPropertyView<String> =
        getUiPings(project).mapIntoUiProperty(lifetime) { delayPresentation(it) }

    /**
     * Holds the delay after toTransportDelay conversion; it is declared before the delay
     * properties whose callbacks write into it.
     */
    private val delayPingDirectOneSideProperty: IProperty<Duration> = Property(Duration.ZERO)

    // Configured delay of direct pings
    val delayPingDirectProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
        lifetime,
        decodeString(1460119800 - 36902, 1460119800 - 35202, 30512907751670L.toInt()),
        defaultUnit = DurationUnit.MILLISECONDS
    ) {
        // An entry that does not convert to a Kotlin duration returns from the callback, so the
        // last applied delay stays in effect.
        onDirectPingDelayChanged(it.toKotlinDurationOrNull() ?: return@createDurationProperty)
    }

    // Configured delay of UI pings
    val delayPingUiProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
        lifetime,
        decodeString(1460119800 - 36903, -1460119800 + 31760, 30512907751670L.toInt()),
        defaultUnit = DurationUnit.MILLISECONDS
    ) {
        onUiPingDelayChanged(it.toKotlinDurationOrNull() ?: return@createDurationProperty)
    }
    /**
     * Only the two ping delays; getAllConfigProperties joins them with the connection settings for
     * reset.
     */
    private val _pingDelayProperties: Array<ConnectionConfigProperty<*>> = arrayOf(delayPingDirectProperty, delayPingUiProperty)

    // Presentation of the transport speed of the registered wires
    val transportSpeedStateProperty: IProperty<String> = Property("")

    // Presentation of the connection state of the current session's wire
    val wireConnectionStateProperty: IPropertyView<String>

  /**
   * Runs before the connection-setting properties and the delay processor below are initialised,
   * so it touches only the wire registry and the one-side delay.
   */
  init {
    val wireService = getWireStorage()
    val wire = wireService.find(application.currentSession.clientId)
    // With no wire for the current session, no connected handlers are installed on any wire and
    // the state text stays fixed.
    if (wire == null) {
      logger.error(decodeString(1460119800 - 36904, -1460119800 + 27821, 30512907751670L.toInt()))
      wireConnectionStateProperty = Property(ConnectionStatus.NOT_CONNECTED.toString())
    } else {
      // Each registered wire, not just the current one, gets a handler that reapplies the current
      // one-side delay whenever it becomes connected, so the delay survives reconnects. It is
      // skipped while the widget is disabled or the connection has no transport info.
      wireService.getAll().forEach { wireEntry ->
        wireEntry.getWire().getConnection().connected.advise(lifetime) { connected ->
          if (!connected) return@advise
          if (!service<ConnectionConfigurationWidgetService>().isEnabled()) return@advise
          val transportInfo = wireEntry.getWire().getConnection().getTransportInfo()
            ?: return@advise
          transportInfo.getDelayChannel().setDelay(delayPingDirectOneSideProperty.value)
        }
      }
      // Follows the current session's wire state for the lifetime and exposes it as a string on
      // the UI side.
      wireConnectionStateProperty = wire.getWire().getConnection().getConnectionState()
        .mapIntoUiProperty(lifetime) { it.toString() }
    }
  }

    /**
     * All configuration properties: the ping delays and the connection properties
     */
    private fun getAllConfigProperties() = _pingDelayProperties + connectionConfigProperties

    /**
     * The lazy value is forced when _connectionConfigProperties is built below; edits write
     * straight into the global ConnectionSettings, and entries that do not convert are ignored.
     */
    private val connectionIdleTimeoutProperty by lazy {
        ConnectionPropertyFactory.createDurationProperty(
            lifetime,
            defaultValue = ConnectionSettings.connectionIdleTimeout,
        ) { entry ->
            entry.toKotlinDurationOrNull()?.let {
                ConnectionSettings.connectionIdleTimeout = it
            }
        }
    }
    private val pingsIntervalProperty by lazy {
        ConnectionPropertyFactory.createDurationProperty(
            lifetime,
            defaultValue = ConnectionSettings.pingsInterval,
        ) { entry ->
            entry.toKotlinDurationOrNull()?.let {
                ConnectionSettings.pingsInterval = it
            }
        }
    }
    private val transportLifetimeTerminationDelayProperty by lazy {
        ConnectionPropertyFactory.createDurationProperty(
            lifetime,
            defaultValue = ConnectionSettings.transportLifetimeTerminationDelay,
        ) { entry ->
            entry.toKotlinDurationOrNull()?.let {
                ConnectionSettings.transportLifetimeTerminationDelay = it
            }
        }
    }

    /**
     * Connection configuration properties
     */
    private val _connectionConfigProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
        connectionIdleTimeoutProperty,
        pingsIntervalProperty,
        transportLifetimeTerminationDelayProperty,
    )
    /**
     * Subclasses may override this to extend the set that resetConfiguration covers; state restore
     * and persistence still handle only the five fixed properties.
     */
    open val connectionConfigProperties: Array<ConnectionConfigProperty<*>>
        get() = _connectionConfigProperties

    /**
     * Runs in the lifetime's coroutine scope and receives UI ping delays through setDelay.
     */
    private val uiThreadDelayProcessor = ConnectionWidgetDelayableUiProcessor(lifetime.coroutineScope)

    init {
        // Restore the property values from the component state
        applyValuesFromState()
        subscribeStateOnPropertiesChange()
        uiThreadDelayProcessor.launchUiDelaysProcessor()
        // Persists every enabled toggle, including those pushed in by subscribeOnProxyState, to
        // the widget service.
        enabledProperty.adviseNotNull(lifetime) {
            service<ConnectionConfigurationWidgetService>().setEnabled(it)
        }
        // Pushes a changed one-side delay only to the current session's channel and only while
        // enabled; the info log fires only when no channel exists for the session.
        this.delayPingDirectOneSideProperty.advise(lifetime) { delay ->
            getWireStorage().getChannel(application.currentSession.clientId)?.let { transportInfo ->
                if (service<ConnectionConfigurationWidgetService>().isEnabled()) {
                    transportInfo.getDelayChannel().setDelay(delay)
                }
            } ?: logger.info(decodeString(1296020160 - 44738, -1296020160 + 21336, 70301320678343L.toInt()))
        }
    }

    /**
     * Read by the second init block, so an implementation must have it ready during base
     * construction.
     */
    abstract val componentState: ConnectionConfigurationWidgetState

    /**
     * Only properties that differ from their defaults are reset; each reset goes through the
     * property itself, not through state directly.
     */
    open fun resetConfiguration() {
        getAllConfigProperties().forEach {
            if (!it.isDefault())
                it.reset()
        }
    }

    /**
     * Mirrors the enabled flag broadcast on the application message bus into enabledProperty until
     * the given lifetime ends; the trace string is built only when trace logging is on.
     */
    fun subscribeOnProxyState(lifetime: Lifetime) {
        // Get application message bus to subscribe
        val messageBus = application.messageBus

        // Subscribe listener to the topic
        messageBus.subscribe(lifetime, ConnectionConfigurationWidgetInternalListener.TOPIC, object : ConnectionConfigurationWidgetInternalListener {
            override fun onStateChanged(state: Boolean) {
                if (logger.isTraceEnabled)
                  logger.trace(stateChangeTracePrefix + state)
              enabledProperty.set(state)
            }
        })
    }

    /**
     * Refreshes the speed text about every 500 ms until the lifetime's coroutine is cancelled.
     * Each tick launches a UI child that reads the registered wires and sets the text, while the
     * loop itself waits in the background.
     */
    fun startWireStatsUpdater(lifetime: Lifetime) {
        lifetime.launchNonUrgentBackground {
            while (isActive) {
                launchChildOnUi {
                    transportSpeedStateProperty.set(
                      WireStatsPresentationUtil.getWireStatsPresentableText(
                        WireStatsRegistryService.getInstance().registeredWires
                      )
                    )
                }
                delay(500)
            }
        }
    }

    //region state
    private fun subscribeStateOnPropertiesChange() {
        // Every edit to these five properties is copied into componentState, which is how values
        // outlive the widget.
        delayPingDirectProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingDirect)
        delayPingUiProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingUi)
        connectionIdleTimeoutProperty.updateStatePropertyOnChange(lifetime, componentState.connectionIdleTimeout)
        pingsIntervalProperty.updateStatePropertyOnChange(lifetime, componentState.pingsInterval)
        transportLifetimeTerminationDelayProperty.updateStatePropertyOnChange(lifetime, componentState.transportLifetimeTerminationDelay)
    }

    private fun applyValuesFromState() {
        delayPingDirectProperty.applyStateProperty(componentState.delayPingDirect)
        delayPingUiProperty.applyStateProperty(componentState.delayPingUi)
        connectionIdleTimeoutProperty.applyStateProperty(componentState.connectionIdleTimeout)
        pingsIntervalProperty.applyStateProperty(componentState.pingsInterval)
        transportLifetimeTerminationDelayProperty.applyStateProperty(componentState.transportLifetimeTerminationDelay)
    }

    /**
     * The user-entered round-trip delay is converted before storage; its change handler and the
     * reconnect handlers apply it.
     */
    private fun onDirectPingDelayChanged(delay: Duration) {
        delayPingDirectOneSideProperty.set(delay.toTransportDelay())
    }

    private fun onUiPingDelayChanged(delay: Duration) {
        uiThreadDelayProcessor.setDelay(delay)
    }

    /**
     * At 1000 ms or more, the value is formatted in seconds and padded to 5 characters. For
     * example, 1500 passes 1.5 to the format string. Below that, raw milliseconds are padded to 4,
     * so 42 becomes "  42" before the suffix is added.
     */
    private fun delayPresentation(valueMs: Int): String {
        return if (valueMs >= 1000) {
          "${decodeString(2101838520 + 7810, 2101838520 + 8185, 109510882994448L.toInt()).format(valueMs / 1000.0).padStart(5)}${decodeString(2101838520 + 7812, -2101838520 - 20577, 109510882994448L.toInt())}"
        } else {
          "${valueMs.toString().padStart(4)}${decodeString(2101838520 + 7811, 2101838520 + 1050, 109510882994448L.toInt())}"
        }
    }

    /**
     * Writes the saved number as text, so 250 becomes "250", then the unit; both go through the
     * property's own observable fields.
     */
    protected fun ConnectionConfigDurationProperty.applyStateProperty(property: ConnectionConfigDurationStateProperty) {
        value.set(property.value.toString())
        unit.set(property.unit)
    }

    /**
     * Text that is not a whole number, such as "abc" or "", is stored as 0 rather than skipped,
     * while the unit is copied as entered.
     */
    protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(
        lifetime: Lifetime,
        stateProperty: ConnectionConfigDurationStateProperty,
    ) {
        subscribeOnChange(lifetime) { durationEntry ->
            stateProperty.value = durationEntry.value.toLongOrNull() ?: 0L
            stateProperty.unit = durationEntry.unit
        }
    }

    companion object {
        // Encoded string table, decoded on demand by decodeString
        private val encodedStrings: Array<String> = buildEncodedStrings()
        /**
         * Lazily filled cache with one slot per encoded entry; decodeString fills a slot on first
         * use.
         */
        private val decodedStrings = arrayOfNulls<String>(27)

        /**
         * 256 entries, indexed by the low byte of an entry's first character to give the shift
         * applied to both decode keys.
         */
        private val stringKeyTable = intArrayOf(
            17, 206, 149, 247, 4, 121, 222, 167, 250, 82,
            0, 85, 97, 248, 145, 15, 239, 171, 20, 5,
            107, 132, 92, 187, 174, 166, 90, 137, 219, 11,
            83, 124, 183, 119, 220, 91, 210, 180, 39, 125,
            29, 237, 252, 64, 57, 214, 168, 240, 59, 205,
            126, 87, 189, 122, 233, 14, 147, 106, 102, 158,
            199, 48, 63, 224, 151, 81, 140, 25, 148, 177,
            27, 28, 160, 24, 69, 7, 42, 200, 120, 186,
            184, 30, 217, 43, 251, 2, 10, 227, 197, 228,
            157, 190, 161, 112, 113, 232, 19, 204, 71, 105,
            3, 117, 100, 104, 110, 118, 139, 35, 246, 164,
            46, 38, 156, 94, 208, 41, 95, 1, 234, 230,
            96, 196, 88, 144, 241, 26, 76, 170, 67, 133,
            34, 192, 215, 218, 173, 75, 116, 70, 238, 40,
            165, 231, 162, 80, 103, 13, 89, 22, 68, 62,
            84, 209, 78, 213, 99, 211, 235, 72, 134, 203,
            51, 193, 86, 254, 146, 152, 141, 128, 115, 143,
            194, 236, 195, 172, 77, 101, 185, 73, 98, 207,
            74, 65, 52, 49, 37, 33, 58, 188, 23, 154,
            36, 45, 130, 131, 181, 16, 223, 221, 212, 226,
            242, 175, 255, 6, 50, 8, 53, 176, 93, 182,
            136, 201, 21, 61, 138, 169, 31, 47, 114, 155,
            202, 55, 191, 32, 135, 150, 153, 129, 56, 79,
            108, 225, 253, 179, 12, 123, 159, 198, 44, 243,
            54, 178, 111, 127, 18, 66, 245, 109, 60, 142,
            216, 163, 9, 229, 249, 244,
        )

        private val stateChangeTracePrefix: String = xorDecode("", 52, intArrayOf(116, 127, 32, 40, 35, 82, 38))

        private val logger: Logger = Logger.getInstance(Companion::class.java)

        /**
         * Leaves five units, milliseconds through days, for unit choices.
         */
        val durationUnitValues: List<DurationUnit> = DurationUnit.entries
          .filter { it != DurationUnit.NANOSECONDS && it != DurationUnit.MICROSECONDS }

        /**
         * Entries are appended in blob order, so the first blob's segments come first; each blob
         * has its own first-segment length and XOR key.
         */
        private fun buildEncodedStrings(): Array<String> {
            val result = ArrayList<String>(27)
            val masks = intArrayOf(47, 37, 82, 29, 102, 88, 40)
            readSegments(result, "\n\u0000w8C}\r\n", 8, 8, masks)
            readSegments(result, "\u0000\n}2Iw\u0007\u0000\n}2Iw\u0001\u0000\u0001\u0000\u0001\u0000\u0011\u00b3\u00c7\u0019\"\u0012@\u00cb\u00e4Vy\u0012\u00c2\u0014\u00bf`=a\u000eoEu\u008c\u00d0e\u00ac\u00e9t'4\u000e\u0097\u00ff\u001fk\u00f0\u001b\u0010@P\u008fp<\u00b0\u00a4\u00dae\u00b1U\u0011\u00f5\u0088\u00ad\u0001J\u0014\u0096\u00f4\u00a0\u00b1\u00c3*jU\u0092\u0001\u0000\u0001\u0000\u0003\u0093A\u00d0\u0004~\u00e9\u008aK\u0001\u0000\u0002m\u00ba\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u00002-\u00d2\u00f7T\u00dd\u00d8<aJ\u0092j\u009e\u00bc9n\u0000\u0092\u00aaAE\u00d7\u009c%\u00e5\u00d6\u0093\rn\u00b3\u00dd\u00a9\u00ee\u00d8\u00a9\u00fc\u00d7U\u0097<\u00a4u\u00e5jE\u00ecn\u00e1c\u001e*\u0001\u0000\u0001\u0000", 13, 2, masks)
            return result.toTypedArray()
        }

        // Each segment is followed by a char holding the length of the next one
        private fun readSegments(target: MutableList<String>, blob: String, firstLength: Int, key: Int, masks: IntArray) {
            var length = firstLength
            var index = -1
            while (true) {
                index++
                target.add(xorDecode(blob.substring(index, index + length), key, masks))
                index += length
                if (index >= blob.length) return
                length = blob[index].code
            }
        }

        /**
         * Character i is XORed with key XOR masks[i % 7], so a mask array needs seven entries; the
         * result is interned.
         */
        private fun xorDecode(encoded: String, key: Int, masks: IntArray): String {
            val chars = encoded.toCharArray()
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Only the low 16 bits of selector XOR salt XOR 0x821 choose the entry, and a cached
         * result returns at once.
         */
        private fun decodeString(selector: Int, seed: Int, salt: Int): String {
            val index = (selector xor salt xor 0x821) and 0xffff
            decodedStrings[index]?.let { return it }
            val chars = encodedStrings[index].toCharArray()
            val shift = stringKeyTable[chars[0].code and 0xff]
            // The low byte of seed XOR salt seeds the even-position key and the next byte seeds
            // the odd-position key; each is lowered by the table shift and wrapped back into
            // 0..255.
            val mixed = seed xor salt
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) evenKey += 256
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) oddKey += 256
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    // After each character, its key is rotated right by 3 within 8 bits and XORed
                    // with the decoded character, so each output depends on every earlier one at
                    // the same parity.
                    evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            // The interned result is cached so later calls with the same index skip decoding.
            val decoded = String(chars).intern()
            decodedStrings[index] = decoded
            return decoded
        }
    }
    //endregion
}
