/*
 * Drains a connection's remaining frames and then tears it down: close reads frames and forwards
 * each one until the scope stops, the channel closes or no frame is left, logging how the loop
 * ended. Unexpected failures are logged and, unless their message carries a marker text, passed to
 * sendConnectionCloseOf. Afterwards the connection's channel, the frame channel's send side and
 * the error channel's send side are closed, in that order. Every log text comes from a companion
 * that unpacks two string blobs into a 16-slot table once and decodes each slot the first time
 * decrypt asks for it.
 */
package com.intellij.platform.split.connection.queued

import com.intellij.platform.split.connection.queued.FrameConnection.Companion.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import java.io.IOException
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException
import tlschannel.NeedsReadException

@Suppress("SpellCheckingInspection")
internal class ConnectionCloser(private val connection: FrameConnection) {
    /**
     * Cancellation shows up either as scope.isActive turning false between frames or as a
     * CancellationException from a suspending call, which is caught below; in both cases the
     * cleanup steps at the end still run.
     */
    suspend fun close(scope:CoroutineScope) {
        // The key is the low 32 bits of the long literal and is passed unchanged to every decrypt
        // call; changing it shifts every slot index and key byte, so all ids and seeds would have
        // to change with it.
        val key = 7734631662177L.toInt()
        logger.info(connection.name + decrypt(604437776, -604418083, key))
        try {
            // Both conditions are checked before each read, so a channel closed elsewhere ends the
            // loop without another read attempt.
            while (scope.isActive && connection.channel.isOpen) {
                val frame = readFrameOf(connection)
                // A null frame is the normal end of input: the loop logs it and reaches the
                // cleanup through break rather than through a catch block.
                if (frame == null) {
                    logger.info(connection.name + decrypt(604437777, 604420814, key))
                    break
                }
                else {
                    sendFrameOf( connection, frame)
                }
            }
        }
        catch (e: CancellationException) {
            logger.info(connection.name + decrypt(604437778, -604416149, key))
        }
        catch (e: ClosedByInterruptException) {
            logger.info(connection.name + decrypt(604437779, 604435540, key))
        }
        catch (e: InterruptedException) {
            logger.info(connection.name + decrypt(604437780, 604420926, key))
        }
        catch (e: ClosedChannelException) {
            logger.info(connection.name + decrypt(604437781, 604416834, key))
        }
        catch (e: NeedsReadException) {
            logger.info(connection.name + decrypt(604437782, 604425978, key))
        }
        catch (t: Throwable) {
            logger.info("${connection.name}${decrypt(604437783, 604419876, key)}${t.message}")
            // a failure whose message lacks the marker text (or that has no message) is reported and handed on
            if (t.message?.contains(decrypt(604437784, -604428832, key)) != true) {
                // An IOException stays at info level, while any other type is also logged as an
                // error with its stack trace.
                if (t !is IOException) {
                    logger.error("${connection.name}${decrypt(604437785, 604435501, key)}${t.message}", t)
                }
                logger.info("${connection.name}${decrypt(604437786, 604426893, key)}${t.message}")
                // sendConnectionCloseOf gets the original throwable and runs before any of the
                // channels below are closed.
                sendConnectionCloseOf(connection, t)
            }
        }

        // Each cleanup step sits in its own runCatching, so an exception from one of them, such as
        // closing a channel that is already broken, is dropped and the later steps still run.
        runCatching {
            connection.also {
                // The channel's hash code and open flag are logged before closing, so the log
                // shows whether the loop had already found the channel closed.
                logger.info("${it.name}${decrypt(604437787, -604426188, key)}${it.channel.hashCode()}${decrypt(604437788, -604429264, key)}${it.channel.isOpen}")
                it.channel.close()
            }
        }
        runCatching {
            connection.also {
                logger.info(it.name + decrypt(604437789, 604432086, key))
                // Only the sending side of the frame channel is closed; getFrameChannel is looked
                // up again here rather than kept from the loop.
                getFrameChannel(it).sendChannel().close()
            }
        }
        runCatching {
            connection.also {
                logger.info(it.name + decrypt(604437790, 604435702, key))
                it.errorChannel.sendChannel().close()
            }
        }
    }

    companion object {
        // filled from two packed blobs, the first read with key 33 and first segment length 43,
        // the second with key 118 and first segment length 51
        private val encodedTable: Array<String?> = arrayOfNulls<String>(16).also { table ->
            val next = unpack("\u00b7O,\u000f\u00a4X\u00e3`\u00dd\u0093=\u00e2;\u009b\u00c9\u000b\u008c\u0015\u007f\u00d6\u00b0\u00d3\u00a7\u00abt!\u0099\u0090b\u0018\u0091\u0014\u00ec\u00bf\u00b5\u00cc\u00c8C\u00ffIF\r\u00fd\u000f)\u0005\u00b1\u00c7\u00eb\u00eam\u00cd\u00ff\u00ec\u0082\u0082^\u009a\u00bd\u0016]\u0017<\u0099<\u00f38LNT\u00f7Q\u008f\u00a0f\u0085n[\u00de_\u00c8\u00bc':@\u00cf>\u00df\u009d=I\u00b7\u001c\u008a\u00e0kk\u00a8\u00d7\u00a9\u0011\u00cd\u0008g\u009f\u00b3d\u00c5\u0015\u00b6y\u00f4\u00d636\u00ad\u0016\u007f\u00bd;\u00bdi\u00188\u00ab\u0090\u000e\u00a9\u0001\u008a\u0012\u0018\u009f=(\u00d6\u0085Bp\u0002\u00ab\u008b\u00ad\u00aa\u00c8\u00be\u000b\u0010\u001d\u0092138\u00fc\u00b3\u008bI\u0014\u0086\u00ba!R\u0011\u00c3(\u00ef\u00ab~\u0019\u00e2\u001f\u00a6\u00b7e\u00bc,]\u00dcL\u0002\u00cb+H\u00b8\u00dd\u001cE\u00a9\u000fNT\u0009\u00bfGK\u00fb\u0001\u0092\u00d9H\u000c\u00b0L B\u0017O\u00eaak\n7\u0087\u001c\u00e0\u00b6`\u00b56\u00c1\u0019\u0098\u00dd\u00b49\u001c\u00aa\u00a2m\u0010\u00ab\u0006\u00bc\u0001!q\u000e\u009a\u00a4\u00f5\u001b\u001f\u00b3;\u0008\u00fe\u0016\u00a9\u00f6\u00bd\u00e8\u0091G\u00f4\u0012\u008ew\u00ad\u008d\u008f\u00c6;m(\u00a1T \u00ee\u001e\u001e\u0016GA\u0084\u0014\u00a7\u0019\u00d0\u0086\u0002\u00de\u00b3\u00a2\u00aa\u00e7I\u00b6\u00c4\u001boa\u0015~\u00ee\u00aa\u00cdV\u00c9? \u0013\u00a8\u00ba\u009dd\u008b}t\u0096\r}\u000f7<\u001f^0\u0081\u00e4\u00a9\u0008O\u0081\u00a3I\u00e3\u00a8\u0018D\u0017\u00d6\u00ccH\u00fc\u0019\u009c_28I\u00c7\u000f\u00a2'\u00ae\u00f4\u00f3\u00ff`e\u00b8\u00b8(\u0018\u0008\u00dc\u0089\u00a8\u0009\u00e4\$\u00a5\u0007\u001bN\u00fd\u000e\u0093@\u00cc&\u00eb\u00f8\u0082\u0083\u00a1Fw", 43, 33, table, 0)
            unpack("\u0007(Y\u001dn\u0007o\u0007(Y\u001dn\u0007o\u0007(Y\u001dn\u0007o\u0007(Y\u001dn\u0007o\u0007(Y\u001dn\u0007o\u0007(Y\u001dn\u0007o\u0007(Y\u001dn\u0007o\u0007(", 51, 118, table, next)
        }

        /**
         * This cache runs parallel to encodedTable: a slot stays null until decrypt first decodes
         * the encoded slot with the same index, and after that the stored string is returned
         * directly.
         */
        private val decodedTable: Array<String?> = arrayOfNulls(16)

        // Splits a blob into segments (each later length stored as the char after the previous segment),
        // unmasks each segment and stores it in the table starting at the given slot; returns the next free slot.
        private fun unpack(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            // pos starts at -1 so the increment at the top of the loop lands on 0 for the first
            // segment; on later passes the same increment skips over the length char.
            var count = start
            var pos = -1
            var length = firstLength
            while (true) {
                // Trace with firstLength 3: pos becomes 0, chars 0 to 2 are taken and pos becomes
                // 3; if the blob is longer, blob[3] gives the next length and the next pass starts
                // at 4.
                pos++
                val chars = blob.substring(pos, pos + length).toCharArray()
                for (k in chars.indices) {
                    // The pad cycles through seven values by position within the segment and is
                    // combined with the per-blob key, so the same mask repeats every seven chars.
                    val pad = when (k % 7) {
                        0 -> 92
                        1 -> 115
                        2 -> 2
                        3 -> 70
                        4 -> 53
                        5 -> 92
                        else -> 52
                    }
                    // XOR is its own inverse, so applying the same key and pad again gives back
                    // the stored segment.
                    chars[k] = (chars[k].code xor (key xor pad)).toChar()
                }
                table[count++] = String(chars).intern()
                pos += length
                // The blob has to end exactly after a segment; a length char that points past the
                // end would make substring throw.
                if (pos >= blob.length) return count
                length = blob[pos].code
            }
        }

        // Looks up the packed string selected by id and key, decodes it once and caches the result.
        private fun decrypt(id: Int, seed: Int, key: Int): String {
            var index = id
            // The slot index mixes id with the shared key and a fixed constant and is cut to 16
            // bits; it has to land inside the 16 table slots, or the array access throws.
            index = index xor key xor -0x8f
            index = index and 0xFFFF
            if (decodedTable[index] == null) {
                // The !! fails if unpack left this slot empty.
                val chars = encodedTable[index]!!.toCharArray()
                // The low byte of the first char picks base from a fixed 256-entry byte table; the
                // first char is then decoded by the loop below like every other char.
                val i = (chars[0].code and 0xFF)
                val shift = when (i) {
					0 -> 0xED
					1 -> 0x05
					2 -> 0x19
					3 -> 0x1F
					4 -> 0xC6
					5 -> 0xCA
					6 -> 0x86
					7 -> 0x1B
					8 -> 0xA6
					9 -> 0xDA
					10 -> 0xE2
					11 -> 0x72
					12 -> 0x5F
					13 -> 0x3D
					14 -> 0xE5
					15 -> 0x8C
					16 -> 0x7C
					17 -> 0x03
					18 -> 0xF5
					19 -> 0x4A
					20 -> 0x9C
					21 -> 0x46
					22 -> 0xE3
					23 -> 0xF8
					24 -> 0xE4
					25 -> 0x70
					26 -> 0xCB
					27 -> 0x25
					28 -> 0xA7
					29 -> 0x9F
					30 -> 0x08
					31 -> 0x5E
					32 -> 0xF0
					33 -> 0x91
					34 -> 0x88
					35 -> 0x97
					36 -> 0xD4
					37 -> 0xEA
					38 -> 0xFC
					39 -> 0xE8
					40 -> 0x9E
					41 -> 0xB9
					42 -> 0x73
					43 -> 0x66
					44 -> 0x67
					45 -> 0x24
					46 -> 0x15
					47 -> 0x51
					48 -> 0x7D
					49 -> 0x06
					50 -> 0x33
					51 -> 0x21
					52 -> 0x61
					53 -> 0x35
					54 -> 0xCC
					55 -> 0x68
					56 -> 0xB1
					57 -> 0xAF
					58 -> 0xB0
					59 -> 0x11
					60 -> 0xA3
					61 -> 0xD5
					62 -> 0x92
					63 -> 0xFA
					64 -> 0xFF
					65 -> 0x1D
					66 -> 0x28
					67 -> 0x3A
					68 -> 0x3F
					69 -> 0xE0
					70 -> 0xB8
					71 -> 0xCE
					72 -> 0xAC
					73 -> 0x4C
					74 -> 0xF6
					75 -> 0x2F
					76 -> 0x7F
					77 -> 0x6C
					78 -> 0x69
					79 -> 0x55
					80 -> 0xD3
					81 -> 0xF9
					82 -> 0x53
					83 -> 0x85
					84 -> 0x41
					85 -> 0xDF
					86 -> 0x45
					87 -> 0x0A
					88 -> 0x01
					89 -> 0x17
					90 -> 0x75
					91 -> 0xE7
					92 -> 0x74
					93 -> 0xDD
					94 -> 0x38
					95 -> 0xA8
					96 -> 0xC9
					97 -> 0x6B
					98 -> 0xA2
					99 -> 0x1C
					100 -> 0x6A
					101 -> 0xB3
					102 -> 0x36
					103 -> 0x64
					104 -> 0xB4
					105 -> 0xAD
					106 -> 0x34
					107 -> 0x9B
					108 -> 0xF7
					109 -> 0x52
					110 -> 0xBE
					111 -> 0x10
					112 -> 0xE1
					113 -> 0x6D
					114 -> 0x6E
					115 -> 0xFB
					116 -> 0x47
					117 -> 0x42
					118 -> 0xC4
					119 -> 0x1E
					120 -> 0xA4
					121 -> 0xEE
					122 -> 0x90
					123 -> 0x95
					124 -> 0x16
					125 -> 0x98
					126 -> 0x82
					127 -> 0xFE
					128 -> 0x22
					129 -> 0x2D
					130 -> 0x2A
					131 -> 0x50
					132 -> 0x63
					133 -> 0x4B
					134 -> 0x62
					135 -> 0xEF
					136 -> 0x0B
					137 -> 0x0C
					138 -> 0x00
					139 -> 0x89
					140 -> 0x43
					141 -> 0x4F
					142 -> 0xC0
					143 -> 0xD9
					144 -> 0x8E
					145 -> 0x20
					146 -> 0xF3
					147 -> 0x65
					148 -> 0xC8
					149 -> 0x1A
					150 -> 0xBB
					151 -> 0xBA
					152 -> 0x02
					153 -> 0x99
					154 -> 0x29
					155 -> 0x04
					156 -> 0x07
					157 -> 0x54
					158 -> 0xF1
					159 -> 0xD0
					160 -> 0xDC
					161 -> 0xC3
					162 -> 0xBF
					163 -> 0x14
					164 -> 0x30
					165 -> 0xE6
					166 -> 0x9D
					167 -> 0xA1
					168 -> 0x7E
					169 -> 0x4E
					170 -> 0x40
					171 -> 0x26
					172 -> 0x5C
					173 -> 0xF2
					174 -> 0x32
					175 -> 0x2B
					176 -> 0x8A
					177 -> 0xAE
					178 -> 0x8F
					179 -> 0x59
					180 -> 0x3E
					181 -> 0x4D
					182 -> 0xCD
					183 -> 0xE9
					184 -> 0x39
					185 -> 0xB7
					186 -> 0x0D
					187 -> 0x37
					188 -> 0x0F
					189 -> 0x2C
					190 -> 0x96
					191 -> 0x94
					192 -> 0xBC
					193 -> 0x18
					194 -> 0xCF
					195 -> 0x0E
					196 -> 0x49
					197 -> 0x2E
					198 -> 0x8D
					199 -> 0x3C
					200 -> 0x8B
					201 -> 0x79
					202 -> 0xD2
					203 -> 0xD1
					204 -> 0xA0
					205 -> 0xB5
					206 -> 0x23
					207 -> 0xAB
					208 -> 0xFD
					209 -> 0x87
					210 -> 0x6F
					211 -> 0xF4
					212 -> 0x58
					213 -> 0x60
					214 -> 0xEC
					215 -> 0x5A
					216 -> 0x77
					217 -> 0x56
					218 -> 0xBD
					219 -> 0x81
					220 -> 0xDE
					221 -> 0x84
					222 -> 0xEB
					223 -> 0xC5
					224 -> 0x27
					225 -> 0x12
					226 -> 0x48
					227 -> 0x44
					228 -> 0xB2
					229 -> 0xD6
					230 -> 0xDB
					231 -> 0x80
					232 -> 0x76
					233 -> 0xAA
					234 -> 0xC2
					235 -> 0xD8
					236 -> 0xB6
					237 -> 0x7A
					238 -> 0xA9
					239 -> 0x83
					240 -> 0x93
					241 -> 0x7B
					242 -> 0xD7
					243 -> 0x5D
					244 -> 0x5B
					245 -> 0x78
					246 -> 0xC1
					247 -> 0x09
					248 -> 0x9A
					249 -> 0x13
					250 -> 0x31
					251 -> 0x71
					252 -> 0x3B
					253 -> 0xC7
					254 -> 0x57
					255 -> 0xA5
					else -> 0xA5
				}
                val base : Int = shift
                // The even-position chain starts from the low byte of seed xor key and the odd
                // chain from the second byte, each reduced by base modulo 256; for example a low
                // byte of 0x10 with base 0x20 gives -0x10, which becomes 0xF0.
                var evenKey : Int = (seed xor key) and 0xFF
                evenKey -= base
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = (seed xor key) and 0xFFFF
                oddKey = oddKey ushr 8
                oddKey -= base
                if (oddKey < 0) {
                    oddKey += 256
                }
                // After each char is decoded, the key for that parity becomes the decoded char xor
                // a shifted mix of the old key, kept to 8 bits. Every char therefore depends on
                // all earlier chars of the same parity, so a slot can only be decoded whole, from
                // its start.
                for (pos in chars.indices) {
                    val c = chars[pos]
                    if (pos % 2 == 0) {
                        chars[pos] = (c.code xor evenKey).toChar()
                        evenKey = (chars[pos].code xor (evenKey shl 5 or (evenKey ushr 3))) and 0xFF
                        continue
                    }

                    chars[pos] = (c.code xor oddKey).toChar()
                    oddKey = (chars[pos].code xor (oddKey shl 5 or (oddKey ushr 3))) and 0xFF
                }

                // The decoded string is interned and cached, so later lookups of this slot skip
                // the decoding and return the same String.
                decodedTable[index] = String(chars).intern()
            }

            return decodedTable[index]!!
        }
    }
}
