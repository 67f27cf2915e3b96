/*
 * Keeps a connection's state in a replayed shared flow and filters requested changes through a
 * fixed transition table. Callers push requests with emitState into an events flow, and one
 * coroutine launched in init reads them in order. It compares each request with the last accepted
 * state from getCurrentState and emits the allowed ones into mutableStateFlow. A second coroutine
 * collects that flow and passes each accepted state, starting with the initial NotConnected, to
 * the subclass's applyState. Debug and error text is built from table entries that the companion
 * helpers decode at runtime.
 */
package com.intellij.platform.split.connection.state

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Base class that holds the current [ConnectionStateKind] and validates state transitions.
 * Subclasses implement [applyState] and [shutdown].
 */
internal abstract class ConnectionStateHolder(protected val scope: CoroutineScope) {

    /**
     * Replay of one keeps only the latest accepted state, so getCurrentState and late subscribers
     * see it at once. The extra buffer of ten lets emit return without waiting while applyState is
     * still busy with earlier states.
     */
    protected val mutableStateFlow: MutableSharedFlow<ConnectionStateKind> =
        MutableSharedFlow(replay = replayCount, extraBufferCapacity = bufferCapacity)

    /**
     * Holds raw, unchecked requests. Only the validation coroutine in init reads it, so requests
     * are checked one after another in the order they were emitted.
     */
    private val events: MutableSharedFlow<ConnectionStateKind> = MutableSharedFlow(
        replay = 1,
        extraBufferCapacity = 10
    )

    /**
     * Placed in front of every debug message, so output from different subclasses can be told
     * apart.
     */
    abstract val tag: String

    init {
        // Fills the replay slot before the collectors below are launched, so getCurrentState never
        // suspends on an empty flow and applyState first receives NotConnected. tryEmit cannot
        // fail here because the buffer is still empty.
        mutableStateFlow.tryEmit(initialState)
        scope.launch {
            events.collect { newState ->
                val currentState = getCurrentState()
                // The current value comes from the replay cache: it is the last accepted state,
                // which may not have reached applyState yet. A rejection that throws is logged by
                // getOrLogException and gives null. Like false, that drops the request without
                // stopping the collector.
                if (runCatching { isTransitionAllowed(currentState, newState) }.getOrLogException(log) == true) {
                    mutableStateFlow.emit(newState)
                }
            }
        }
        // Runs in its own coroutine, so a slow applyState does not hold up validation. States
        // reach it in the order they were accepted.
        scope.launch {
            mutableStateFlow.collect { state -> applyState(state) }
        }
    }

    /**
     * Called once for each accepted state from one collector, so calls for successive states never
     * overlap.
     */
    abstract suspend fun applyState(state: ConnectionStateKind)
    abstract suspend fun shutdown(exitCode: Int, message: String?)

    /**
     * Read-only view. A subscriber first gets the current state replayed, then every state
     * accepted after it.
     */
    fun getStateFlow(): SharedFlow<ConnectionStateKind> = mutableStateFlow.asSharedFlow()

    /**
     * Only queues the request. The init collectors later apply it or drop it, so the state may
     * still be unchanged when this returns.
     */
    suspend fun emitState(state: ConnectionStateKind) {
        // Only the low 32 bits of the literal survive toInt(). The result is the key that
        // decodeString needs for this message.
        val key = 39878694224691L.toInt()
        // Checking isDebugEnabled first means no string is decoded when debug logging is off.
        if (log.isDebugEnabled) log.debug("${tag}${decodeString(77120490, -77116743, key)}${state}", null)
        events.emit(state)
    }

    /**
     * Would suspend only if nothing had been emitted, and init has already emitted the initial
     * state.
     */
    suspend fun getCurrentState(): ConnectionStateKind = mutableStateFlow.first()

    /**
     * Returning false drops the request quietly. logInvalidTransition returns true, so those
     * transitions still happen but are reported as errors. The reject helpers throw instead. A
     * request for the same kind gives false, except NotConnected to NotConnected, which throws.
     */
    private fun isTransitionAllowed(currentValue: ConnectionStateKind, newValue: ConnectionStateKind): Boolean {
        val key = 116074609062986L.toInt()
        if (log.isDebugEnabled) {
            log.debug(
                "${tag}${decodeString(1177072784, 1177069858, key)}${currentValue}" +
                    "${decodeString(1177072785, 1177075793, key)}$newValue",
                null
            )
        }
        // Covers every kind without an else branch. From Connected, for example: Faulted is
        // accepted, Connecting is accepted with an error log, Connected is ignored and
        // NotConnected throws. From Terminated any other kind throws.
        return when (currentValue) {
            is ConnectionStateKind.NotConnected -> when (newValue) {
                is ConnectionStateKind.Connecting -> true
                is ConnectionStateKind.NotConnected -> rejectNotConnected(currentValue, newValue)
                else -> logInvalidTransition(currentValue, newValue)
            }

            is ConnectionStateKind.Connecting -> when (newValue) {
                is ConnectionStateKind.Connecting -> false
                is ConnectionStateKind.NotConnected -> rejectNotConnected(currentValue, newValue)
                else -> true
            }

            is ConnectionStateKind.Connected -> when (newValue) {
                is ConnectionStateKind.Connected -> false
                is ConnectionStateKind.NotConnected -> rejectNotConnected(currentValue, newValue)
                is ConnectionStateKind.Connecting -> logInvalidTransition(currentValue, newValue)
                else -> true
            }

            is ConnectionStateKind.Faulted -> when (newValue) {
                is ConnectionStateKind.Faulted -> false
                is ConnectionStateKind.Connected,
                is ConnectionStateKind.Closed,
                is ConnectionStateKind.Declined -> logInvalidTransition(currentValue, newValue)
                is ConnectionStateKind.NotConnected -> rejectNotConnected(currentValue, newValue)
                else -> true
            }

            is ConnectionStateKind.Closed -> when (newValue) {
                is ConnectionStateKind.Closed -> false
                is ConnectionStateKind.Connected,
                is ConnectionStateKind.Faulted,
                is ConnectionStateKind.Declined -> logInvalidTransition(currentValue, newValue)
                is ConnectionStateKind.NotConnected -> rejectNotConnected(currentValue, newValue)
                else -> true
            }

            is ConnectionStateKind.Declined -> when (newValue) {
                is ConnectionStateKind.Declined -> false
                is ConnectionStateKind.Connected,
                is ConnectionStateKind.Faulted,
                is ConnectionStateKind.Closed -> logInvalidTransition(currentValue, newValue)
                is ConnectionStateKind.NotConnected -> rejectNotConnected(currentValue, newValue)
                else -> true
            }

            is ConnectionStateKind.Terminated -> when (newValue) {
                is ConnectionStateKind.Terminated -> false
                else -> rejectTerminated(currentValue, newValue)
            }
        }
    }

    /**
     * Returns Nothing, so it can serve as any branch of the when. The exception it throws is
     * caught by the runCatching in init. A move back to NotConnected is refused from every state
     * except Terminated, which uses rejectTerminated.
     */
    private fun rejectNotConnected(
        currentState: ConnectionStateKind,
        newState: ConnectionStateKind.NotConnected
    ): Nothing {
        val key = 129257479312886L.toInt()
        error("${decodeString(-438561494, 438547548, key)}$currentState${decodeString(-438561495, 438547733, key)}$newState")
    }

    /**
     * Logs at error level but returns true, so the caller still accepts the transition.
     */
    private fun logInvalidTransition(currentState: ConnectionStateKind, newState: ConnectionStateKind): Boolean {
        val key = 130623384521846L.toInt()
        log.error("${decodeString(-544174936, 544168098, key)}$currentState${decodeString(-544174933, 544156821, key)}$newState")
        return true
    }

    /**
     * Makes Terminated final: any other requested kind throws here, and the init collector turns
     * that into a logged rejection.
     */
    private fun rejectTerminated(
        currentState: ConnectionStateKind.Terminated,
        newState: ConnectionStateKind
    ): Nothing {
        val key = 45855286945681L.toInt()
        error("${decodeString(2078893902, 2078886873, key)}$currentState${decodeString(2078893900, -2078881934, key)}$newState")
    }

    companion object {
        /**
         * Built once when the companion is initialized, which happens before any decodeString
         * call.
         */
        private val stringTable: Array<String?> = buildStringTable()
        /**
         * One slot per table entry. decodeString fills each slot when that entry is first
         * requested.
         */
        private val stringCache: Array<String?> = arrayOfNulls(9)

        private val log: Logger = logger<Companion>()

        /**
         * Companion values are ready before the class's init block runs, so the initial state and
         * both capacities can be used there.
         */
        internal val initialState: ConnectionStateKind = ConnectionStateKind.NotConnected
        private const val replayCount = 1
        private const val bufferCapacity = 10

        /**
         * Holds 256 values. decodeString indexes it with the low byte of an entry's first char.
         */
        private val decodeOffsets: IntArray = intArrayOf(
            179, 103, 223, 252, 235, 7, 44, 195, 183, 175,
            88, 163, 167, 18, 190, 197, 53, 116, 29, 207,
            107, 147, 125, 95, 48, 165, 134, 97, 98, 38,
            168, 131, 93, 243, 161, 69, 85, 188, 41, 204,
            96, 249, 36, 155, 112, 186, 72, 87, 233, 12,
            119, 144, 127, 238, 50, 42, 100, 216, 16, 173,
            59, 182, 114, 222, 145, 24, 141, 77, 40, 130,
            148, 152, 110, 184, 121, 106, 115, 185, 66, 157,
            140, 208, 245, 193, 6, 133, 61, 226, 74, 4,
            83, 5, 27, 180, 250, 14, 17, 120, 35, 86,
            192, 39, 177, 117, 52, 43, 64, 34, 57, 232,
            202, 138, 214, 242, 160, 176, 21, 254, 181, 62,
            108, 19, 217, 55, 109, 3, 240, 132, 196, 200,
            58, 215, 236, 104, 194, 47, 28, 0, 75, 124,
            25, 128, 101, 73, 11, 84, 187, 126, 9, 154,
            1, 63, 209, 210, 201, 89, 171, 32, 122, 13,
            166, 70, 113, 33, 225, 142, 56, 15, 91, 170,
            80, 68, 231, 198, 8, 211, 10, 206, 205, 82,
            81, 51, 71, 49, 229, 30, 78, 178, 118, 172,
            79, 150, 221, 158, 203, 159, 162, 230, 111, 94,
            156, 234, 22, 149, 37, 2, 228, 219, 212, 199,
            224, 244, 137, 20, 251, 129, 241, 218, 189, 174,
            246, 135, 146, 31, 248, 253, 92, 60, 151, 169,
            23, 90, 123, 239, 45, 99, 139, 136, 102, 76,
            237, 191, 143, 67, 255, 164, 220, 26, 153, 213,
            46, 65, 227, 105, 247, 54
        )

        // Splits the two packed data blocks into length-prefixed segments and unmasks each one.
        private fun buildStringTable(): Array<String?> {
            // Has nine slots, the same as stringCache. Each segment fills the next slot, so the
            // blocks can hold at most nine segments.
            val table = arrayOfNulls<String>(9)
            var count = 0
            var data = "\n(\u000b~\u001e(\u001e\n(\u000b~\u001e(\u001e\u0011\u00d6o\u0016NI(TXE\u0080\u00fbS \u00a0\u001d\u0084\u00a9\u001b!T\u00f85\u0082\u00cf\u00a7\u0018\u00ff\u00e2\u008fT\u00c8D\u00cc\u00d5\u0091 \u00e8\u00feb\u00fa\u00ea\u00cbk\u00df\u00a0\u0004\u00c8\u00d9\u0090\u0012/\u009c\u0005\u0014\u00bf\u00b3X\u009e\u00ea%\u00b5\u00f5\u0081\u0094\u00046/\u00d3\u00b4\u0010\u00b2\u00fc1\u00b9\u00a9\u00e2\u00edA\u00a3u\u00db'{\u00d2\u0095J\u00d9\u00ec9\u00d3\u00ba\u008b\u00ebxH\u0008\u00abT\u0004m\u008fu\u00aa%Q\u00f4\u00da\u00afx\u00be\u00df4\u0013\u000f\u00f0\u00fa\u00b7\u00ca\u00cc\\\u00ceR\u008c\u00f5\u0094E\u007fB\u00c6\u0002\u00e1\u008e\u00e9\u008c5\u000b|\u009b\u00f0L\u00fe\u0004m\u00d6\$\u00f3"
            var length = data.length
            // Only the first segment's length is set here. Each later length is read from the char
            // that follows the previous segment.
            var segmentLength = 14
            // Starts at -1 so the increment at the top of the loop lands on 0 the first time and
            // later steps past each length char. With length 14, the first segment spans 0 to 13,
            // index 14 gives the next length, and that segment starts at 15.
            var position = -1
            var key = 103
            var secondBlock = false
            while (true) {
                position++
                val segment = data.substring(position, position + segmentLength)
                table[count++] = unmaskSegment(segment, key)
                position += segmentLength
                // When the first block runs out, the second is loaded once with its own first
                // length and key. Once that block also runs out, the loop ends.
                if (position < length) {
                    segmentLength = data[position].code
                } else if (!secondBlock) {
                    data = "\u001c>\u001dh\u0008>\u0008\u001c>\u001dh\u0008>\u0008\u001c>\u001dh\u0008>\u0008\u001c>\u001dh\u0008>\u0008\u001c>\u001dh\u0008>"
                    length = data.length
                    segmentLength = 34
                    position = -1
                    key = 113
                    secondBlock = true
                } else {
                    break
                }
            }
            return table
        }

        /**
         * XORs each char with key xor a mask picked by the index modulo 7. The do-while reads
         * index 0 before checking, so the segment must not be empty.
         */
        private fun unmaskSegment(segment: String, key: Int): String {
            val chars = segment.toCharArray()
            var index = 0
            do {
                val mask = when (index % 7) {
                    0 -> 64
                    1 -> 98
                    2 -> 65
                    3 -> 52
                    4 -> 84
                    5 -> 98
                    else -> 84
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
                index++
            } while (index < chars.size)
            // Interning makes equal strings share a single instance.
            return String(chars).intern()
        }

        // Decodes a string table entry on first use and caches the result.
        private fun decodeString(first: Int, second: Int, key: Int): String {
            // Keeps only the low 16 bits. The result must be below nine to index stringTable and
            // stringCache.
            val index = (first xor key xor 0xffff80d8.toInt()) and 0xffff
            if (stringCache[index] == null) {
                // The !! relies on buildStringTable having filled the slot at this index.
                val chars = stringTable[index]!!.toCharArray()
                // The entry's first char, still encoded, picks the offset that is subtracted from
                // both starting keys.
                val offset = decodeOffsets[chars[0].code and 0xff]
                val mixed = second xor key
                // Wraps the key into 0 to 255. For example, a low byte of 5 with an offset of 20
                // gives -15, and adding 256 yields 241.
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                // Bits 8 to 15 of mixed supply the starting key for odd positions.
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // Rotates the 8-bit key right by three and mixes in the char just decoded,
                        // so each key depends on every earlier char of the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                stringCache[index] = String(chars).intern()
            }
            return stringCache[index]!!
        }
    }
}
