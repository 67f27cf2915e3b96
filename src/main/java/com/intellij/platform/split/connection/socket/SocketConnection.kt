/*
 * Wraps an already-open SocketChannel and reports its connection lifecycle through the observable
 * connected property. Construction checks that the channel is open and logs every transition of
 * connected together with its previous value. It then launches connectLoop on Dispatchers.IO under
 * the given lifetime, with a handler that cancels the job and closes the channel. connectLoop
 * finishes a pending connect and waits for it to complete. It then publishes ConnectedStatus,
 * polls until the channel stops reporting connected, and ends on DisconnectedStatus, or on
 * ConnectionFailure when an error occurs. Log texts come from a table that the companion object
 * fills in its init block and that decode unmasks on demand, so the table must be filled before
 * the first decode call.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.platform.split.connection.property.ConnectedStatus
import com.intellij.platform.split.connection.property.ConnectionFailure
import com.intellij.platform.split.connection.property.DisconnectedStatus
import com.intellij.platform.split.connection.property.ObservableProperty
import com.intellij.platform.split.connection.settings.registry.network.NetworkSettings
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseWithPrev
import java.io.IOException
import java.nio.channels.ByteChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible

/**
 * byteChannel exposes the same channel, so reads and writes go straight to the socket while
 * connectLoop only watches the channel's state.
 */
class SocketConnection(
  lifetime: Lifetime,
  id: String,
  private val channel: SocketChannel,
) : Connection {
  /**
   * The decoded prefix followed by id opens most of the messages logged in connectLoop, so log
   * lines can be told apart per connection.
   */
  override val name: String =
    decode(432006720 + (-6080).toChar().code, 432006720 + (-7605).toChar().code, 32972895986338L.toInt()) + id

  /**
   * In the code shown, only connectLoop writes this property: set for ConnectedStatus and
   * DisconnectedStatus, trySet for ConnectionFailure.
   */
  override val connected: ObservableProperty = ObservableProperty()

  override val byteChannel: ByteChannel = channel

  init {
    // require throws IllegalArgumentException when the channel is already closed, so a closed
    // channel fails construction before any observer or coroutine is set up.
    require(channel.isOpen) {
      name + decode(432006720 + (-6073).toChar().code, 432006720 + (-3079).toChar().code, 32972895986338L.toInt()) +
      javaClass.simpleName +
      decode(432006720 + (-6074).toChar().code, 432137790 - (-1267).toChar().code, 32972895986338L.toInt())
    }
    // prev comes wrapped; asNullable turns a missing previous value into null, which is the case
    // for the first notification.
    connected.adviseWithPrev(lifetime) { prev, cur ->
      LOG.info(stateChangeMessage(prev.asNullable, cur))
    }
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decode(432006720 + (-6075).toChar().code, -432137790 - -(-2541).toChar().code, 32972895986338L.toInt()),
      NetworkSettings.terminationTimeout.value,
      { job ->
        job.cancel()
        // The isOpen check skips the close when the channel has already been closed elsewhere.
        if (channel.isOpen) {
          try {
            channel.close()
          }
          catch (e: ProcessCanceledException) {
            // Process cancellation is rethrown instead of being logged, so the cancellation still
            // propagates.
            throw e
          }
          catch (e: CancellationException) {
            throw e
          }
          catch (e: Throwable) {
            // Any other failure while closing is only logged as a warning and does not escape the
            // handler.
            LOG.warn(null as String?, e)
          }
        }
      },
      Dispatchers.IO,
    ) {
      // connectLoop runs on Dispatchers.IO because finishConnect can block the thread.
      connectLoop()
    }
  }

  /**
   * Drives the connection lifecycle in this order: finish the connect, wait for completion,
   * publish connected, poll while connected, publish disconnected. Each failure path writes
   * ConnectionFailure and leaves the method early.
   */
  private suspend fun connectLoop() {
    // The same seed goes into every decode call in this method; decode combines it with the id and
    // key arguments.
    val seed = 19069662193318L.toInt()
    // retryDelay paces the wait for a pending connect, and pollInterval paces the disconnect
    // check. A disconnect is therefore noticed up to about 50 ms late.
    val retryDelay = 10.toDuration(DurationUnit.MILLISECONDS)
    val pollInterval = 50.toDuration(DurationUnit.MILLISECONDS)
    try {
      LOG.debug { name + decode(7339920 + (-29968).toChar().code, 7339920 + (-11118).toChar().code, seed) }
      try {
        LOG.trace { name + decode(7339920 + (-29953).toChar().code, -7339920 + -(-26787).toChar().code, seed) }
        // runInterruptible lets coroutine cancellation interrupt a blocking finishConnect. In
        // non-blocking mode finishConnect can return false while the connect is still pending,
        // which the wait loop below covers.
        runInterruptible { channel.finishConnect() }
      }
      catch (e: Throwable) {
        LOG.warn(name + decode(7339920 + (-29954).toChar().code, 7339920 + (-18260).toChar().code, seed), e)
        // A failed finishConnect records the throwable as ConnectionFailure and returns before
        // ConnectedStatus is ever set.
        connected.trySet(ConnectionFailure(e))
        return
      }
      LOG.trace { name + decode(7339920 + (-29955).toChar().code, 7339920 + (-31188).toChar().code, seed) }

      // wait until the pending connection completes or the channel gets closed
      while (!channel.isConnected && channel.isOpen) {
        // delay suspends and so checks for cancellation, which lets the termination handler end
        // this wait.
        delay(retryDelay)
      }
      // The channel was closed before the connect finished; a new IOException is recorded as the
      // failure because no exception was thrown here.
      if (!channel.isOpen) {
        LOG.trace { name + decode(7339920 + (-29956).toChar().code, -7339920 + -(-22361).toChar().code, seed) }
        connected.trySet(
          ConnectionFailure(IOException(decode(7339920 + (-29957).toChar().code, 7339920 + (-22779).toChar().code, seed))))
        return
      }
      LOG.debug { name + decode(7339920 + (-29958).toChar().code, 7339920 + (-21850).toChar().code, seed) }
      // set is used here, unlike the failure paths, which use trySet.
      connected.set(ConnectedStatus)
      LOG.debug { name + decode(7339920 + (-29959).toChar().code, -7339920 + -(-25164).toChar().code, seed) }

      try {
        // The loop ends once the channel stops reporting connected, for example after the
        // termination handler closes it.
        while (channel.isConnected) {
          delay(pollInterval)
        }
      }
      catch (e: Throwable) {
        LOG.debug { name + decode(7339920 + (-29945).toChar().code, 7339920 + (-16694).toChar().code, seed) }
        // When cancellation interrupts the delay, DisconnectedStatus is published before
        // rethrowing, so observers do not stay on ConnectedStatus. The outer handlers then log the
        // exception and, for non-cancellation errors, also try to record ConnectionFailure.
        connected.set(DisconnectedStatus)
        throw e
      }
      LOG.debug { name + decode(7339920 + (-29960).toChar().code, 7339920 + (-17397).toChar().code, seed) }
      // This is the normal end of the lifecycle: the channel stopped reporting connected without
      // any exception.
      connected.set(DisconnectedStatus)
      LOG.debug { name + decode(7339920 + (-29946).toChar().code, 7339920 + (-7563).toChar().code, seed) }
    }
    catch (e: CancellationException) {
      LOG.debug { name + decode(7339920 + (-29947).toChar().code, -7339920 + -(-5989).toChar().code, seed) }
      // The cancellation is rethrown so the coroutine finishes as cancelled instead of being
      // counted as a failure.
      throw e
    }
    catch (e: Throwable) {
      LOG.warn(name + decode(7339920 + (-29948).toChar().code, 7339920 + (-29386).toChar().code, seed) + e.message, e)
      // Unexpected errors are logged with their message and recorded through trySet.
      connected.trySet(ConnectionFailure(e))
    }
  }

  /**
   * encodedStrings and decodedStrings are parallel 24-slot arrays: the first is filled once by
   * init, the second lazily by decode.
   */
  private companion object {
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(24)

    private val decodedStrings: Array<String?> = arrayOfNulls<String>(24)

    init {
      // The first call fills slots from index 0 and returns the next free slot, and the second
      // call continues from there. Together they must stay within 24 slots, or the array write
      // throws.
      val count = unpack("\r\u0013?S\u0001b\u007f\r", '\b'.code, 21, 0)
      unpack("ygK'u\u0016\u000b\u0001y\u0012\u00da;\u00ed\u00cdC\u00b1\u00ac\u009cP\u001e\u00a5\u0091\u000e\u00a2\u0094OT\u0008*y\u009e\u00ca\u00dcR\u00a4\u00cd\u00ebY\u009aK\u0001\u00dc\u00e4\$C\u00db\u0084\u00d2r6s\u00ee\u00d6y^\u00bc2\u00e84\u00fa,\u0000\u00ba&M\u008c\u00c9;1V\u00d1\u000cS\u00f4\u00cd\u00bc\u00dc:\u00d9\u00fb\u00ea<~\u009b\u0017V\u00a2|\u00feq\u00d7\u00eaP\u0098\u0087\u00bc\u00a2-\u00c4\u00f0\u0083\u00d8\u0091[\r\u00ab\u00bci\u000cq\u00a7\u00dc\u00fcn\u0009&\u00d2\u00f7\u00d0)\u00ad\u0013r\u009c\u00b9\u009dg\u00e4\u0011\u0083\u00d8\u0097{\u00e5\u00fd\u00da\u00ed9\u0097\u00a4\u00db\u0010*b\u00b7D\u0003\u001e\u008b0B\u00c5\u0097iK!{/\u0012\u0088E\u00e3\u00a0\u0089\u0082\u00da\u00a3h\u00b7\u00d2/\u00e4\u00e5\u007f\u001e{\u0081!s5\u009c\u00a9iD#}%\u00aae\u0089\u00b6\u008e\u0002&E\u0018p\u0089*#\n\"I\u00b1\u00bf\u00dd\u0004\u0088\n\u00c6\u00f6.\u00ad\u00e5\u0013\u00f4\u00d5\"X\u009e\u0007w\u00c3\u00e8\u00e5If-a\u00ae\u001ew\u0009\u00c1\u0012\u0098\u009e\u00c2\u0003>2\u00a5l7\u00a4\u00fa,F\u00a9\u00e4=j/\u00cc\u00cd\u0082\u00f9\u008d\u000bf\u00ae>\u00dd2-\u00adV\u0086L\r\u0019\u0088:\u00f7A\u0087|O\u00dal\u0094M\u00f9\u009f\u008d\u0085\u0095\u0017\u0090\u009a\u00ae\u00be[?\u0012\u008e\u0017^:#\u001a\u00bcW\u00b1\u00fa~|e\u009e\u009begPa\u00a5~\u000e_\u0098\u00fb\"\u00ff\u0097\u0017\u00bb3\u00e0e\u00bd\rW\u00a8N\u00a9l\u00bdJ\u0017\u00a5mPe\u00f1\u00ef\u009f%@\u00acDJ\u00c0e\u00e6R8\u0018\u0009\u00a2\u00d3\\\u008f\u001d\u001aPp\u0080\u00d8\u00ae\u00c3,\u000e\u00e6\u0003\r\u00db\u00db\u001c\u00e5\u00cb\u00dc\u001d\u00caL\u00b1\u00d4\u00e9\u0081\u00fc\u00c5\u00d1\u00e9\u001f<\u00b3\u0008\u0091\u00ca34`\u00d3'\u000c\u000bC\u00e4\u009fCZ\u00de\u001b\u001e\u00101\n\u00d3\u00d7\u0091\u0009\u0001\u00ab\u00f6\u00cb\u0006\u0080\u00b6s\u0014\u00bf9\u008eO!F\u00e9\u000eZs\u0001y\u0001y\u0001y\u0001y", 7, 97, count)
    }

    // Splits a packed literal into length-prefixed segments and unmasks each of them.
    private fun unpack(packed: String, firstLength: Int, key: Int, start: Int): Int {
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (i in chars.indices) {
          // The mask cycles with the position inside the segment, not inside the whole literal, so
          // for example position 9 uses segmentMask(2).
          chars[i] = (chars[i].code xor (key xor segmentMask(i % 7))).toChar()
        }
        // Each unmasked segment takes the next slot, and count moves past it.
        encodedStrings[count++] = String(chars).intern()
        offset += length
        // Parsing stops exactly at the end of the literal. A length character that points past the
        // end makes substring throw instead.
        if (offset >= packed.length) {
          return count
        }
        length = packed[offset].code
        offset++
      }
    }

    /**
     * The mask takes fixed values for positions 0 to 5 and 71 for position 6, the only other value
     * that i % 7 can produce.
     */
    private fun segmentMask(position: Int): Int {
      return when (position) {
        0 -> 53
        1 -> 43
        2 -> 7
        3 -> 107
        4 -> 57
        5 -> 90
        else -> 71
      }
    }

    // Lazily decodes an entry of the string table and caches the result.
    private fun decode(id: Int, key: Int, seed: Int): String {
      // The table slot comes from the low 16 bits of id xor seed xor 0x6c21 and has to fall within
      // 0..23. For example, id xor seed equal to 0x6c23 selects slot 2.
      val index = (id xor seed xor 0x6c21) and 0xffff
      // Later calls for the same slot return the cached interned string without decoding again.
      decodedStrings[index]?.let { return it }
      // The !! throws NullPointerException if init never filled this slot.
      val chars = encodedStrings[index]!!.toCharArray()
      // The first stored character, cut to its low byte, picks a shift through shiftFor. That
      // shift is subtracted from both starting keys.
      val shift = shiftFor(chars[0].code and 0xff)
      val mixed = key xor seed
      // Adding 256 wraps the key back into 0..255; for example, a low byte of 16 minus a shift of
      // 38 gives -22, which becomes 234.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions each keep a running key. After each character the key is rotated
      // right by 3 bits within a byte and XORed with the newly decoded character. Decoding must
      // therefore go left to right, and every output depends on all earlier characters of the same
      // parity.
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
      val decoded = String(chars).intern()
      // Caching the decoded string keeps each slot's decoding work to a single pass in the normal
      // case.
      decodedStrings[index] = decoded
      return decoded
    }

    /**
     * Maps a byte value to a shift through a fixed table. The else branch only covers 255, because
     * the caller masks its argument with 0xff.
     */
    private fun shiftFor(value: Int): Int {
      return when (value) {
        0 -> 144
        1 -> 225
        2 -> 38
        3 -> 216
        4 -> 2
        5 -> 196
        6 -> 122
        7 -> 108
        8 -> 162
        9 -> 12
        10 -> 19
        11 -> 185
        12 -> 238
        13 -> 128
        14 -> 74
        15 -> 80
        16 -> 233
        17 -> 188
        18 -> 120
        19 -> 151
        20 -> 112
        21 -> 164
        22 -> 44
        23 -> 53
        24 -> 111
        25 -> 41
        26 -> 199
        27 -> 157
        28 -> 14
        29 -> 245
        30 -> 34
        31 -> 83
        32 -> 25
        33 -> 68
        34 -> 93
        35 -> 22
        36 -> 104
        37 -> 101
        38 -> 153
        39 -> 82
        40 -> 5
        41 -> 174
        42 -> 178
        43 -> 194
        44 -> 231
        45 -> 132
        46 -> 62
        47 -> 234
        48 -> 26
        49 -> 139
        50 -> 136
        51 -> 249
        52 -> 255
        53 -> 125
        54 -> 195
        55 -> 169
        56 -> 78
        57 -> 73
        58 -> 172
        59 -> 29
        60 -> 58
        61 -> 27
        62 -> 10
        63 -> 209
        64 -> 15
        65 -> 146
        66 -> 100
        67 -> 87
        68 -> 119
        69 -> 246
        70 -> 242
        71 -> 190
        72 -> 191
        73 -> 244
        74 -> 240
        75 -> 182
        76 -> 173
        77 -> 217
        78 -> 106
        79 -> 167
        80 -> 204
        81 -> 61
        82 -> 220
        83 -> 33
        84 -> 155
        85 -> 45
        86 -> 226
        87 -> 197
        88 -> 37
        89 -> 71
        90 -> 127
        91 -> 123
        92 -> 126
        93 -> 60
        94 -> 177
        95 -> 43
        96 -> 66
        97 -> 252
        98 -> 254
        99 -> 92
        100 -> 32
        101 -> 175
        102 -> 69
        103 -> 202
        104 -> 186
        105 -> 138
        106 -> 208
        107 -> 81
        108 -> 159
        109 -> 219
        110 -> 75
        111 -> 198
        112 -> 129
        113 -> 150
        114 -> 232
        115 -> 55
        116 -> 105
        117 -> 109
        118 -> 253
        119 -> 64
        120 -> 57
        121 -> 152
        122 -> 187
        123 -> 51
        124 -> 4
        125 -> 141
        126 -> 86
        127 -> 237
        128 -> 213
        129 -> 228
        130 -> 31
        131 -> 94
        132 -> 171
        133 -> 163
        134 -> 184
        135 -> 47
        136 -> 221
        137 -> 24
        138 -> 158
        139 -> 170
        140 -> 145
        141 -> 13
        142 -> 76
        143 -> 42
        144 -> 161
        145 -> 98
        146 -> 16
        147 -> 7
        148 -> 236
        149 -> 143
        150 -> 142
        151 -> 251
        152 -> 215
        153 -> 168
        154 -> 1
        155 -> 227
        156 -> 154
        157 -> 0
        158 -> 181
        159 -> 248
        160 -> 133
        161 -> 214
        162 -> 50
        163 -> 201
        164 -> 114
        165 -> 176
        166 -> 134
        167 -> 156
        168 -> 89
        169 -> 11
        170 -> 166
        171 -> 113
        172 -> 3
        173 -> 23
        174 -> 30
        175 -> 230
        176 -> 137
        177 -> 165
        178 -> 212
        179 -> 117
        180 -> 40
        181 -> 218
        182 -> 223
        183 -> 124
        184 -> 91
        185 -> 247
        186 -> 203
        187 -> 17
        188 -> 21
        189 -> 97
        190 -> 67
        191 -> 49
        192 -> 18
        193 -> 36
        194 -> 46
        195 -> 85
        196 -> 107
        197 -> 224
        198 -> 206
        199 -> 130
        200 -> 205
        201 -> 241
        202 -> 65
        203 -> 8
        204 -> 96
        205 -> 148
        206 -> 103
        207 -> 39
        208 -> 189
        209 -> 118
        210 -> 77
        211 -> 149
        212 -> 210
        213 -> 147
        214 -> 140
        215 -> 88
        216 -> 70
        217 -> 193
        218 -> 135
        219 -> 28
        220 -> 52
        221 -> 35
        222 -> 9
        223 -> 56
        224 -> 160
        225 -> 59
        226 -> 84
        227 -> 207
        228 -> 192
        229 -> 222
        230 -> 54
        231 -> 102
        232 -> 211
        233 -> 250
        234 -> 115
        235 -> 90
        236 -> 79
        237 -> 183
        238 -> 200
        239 -> 72
        240 -> 95
        241 -> 63
        242 -> 235
        243 -> 20
        244 -> 229
        245 -> 131
        246 -> 180
        247 -> 239
        248 -> 243
        249 -> 121
        250 -> 99
        251 -> 48
        252 -> 110
        253 -> 6
        254 -> 116
        else -> 179
      }
    }
  }
}
