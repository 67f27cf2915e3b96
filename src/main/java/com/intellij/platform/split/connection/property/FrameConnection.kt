/*
 * Carries data frames over a replaceable transport and keeps every sent frame until the peer
 * acknowledges it, so nothing is lost when the transport changes. Outgoing bytes are numbered by
 * sendBytes and handed to one writer coroutine through an unlimited channel. That coroutine
 * appends each frame to pendingFrames under sendMutex and writes it only while no transport switch
 * is pending. Incoming data frames go to offerFrame, which drops the frames they acknowledge and
 * advances the received counter. After setTransport, sendMessage runs a handshake, drops the
 * frames the peer confirmed and resends the rest under the same mutex, and then lets direct writes
 * resume.
 */
package com.intellij.platform.split.connection.property

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.property.frames.queued.AckFrame
import com.intellij.platform.split.connection.property.frames.queued.DataFrame
import com.intellij.platform.split.connection.property.frames.queued.Frame
import com.intellij.platform.split.connection.property.frames.queued.FrameSerializer
import com.intellij.platform.split.connection.property.frames.queued.FrameWrapper
import com.intellij.platform.split.connection.property.frames.queued.RetryFrame
import com.intellij.platform.split.connection.socket.DelayChannel
import com.intellij.platform.split.connection.socket.FlushableChannel
import com.intellij.platform.split.connection.lifecycle.TransportInfo
import com.intellij.platform.split.connection.config.settings.ConnectionSettings
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.IOException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext

/**
 * The lifetime owns the writer coroutine started in init; when the lifetime ends, the outgoing
 * channel is closed and that coroutine stops.
 */
class FrameConnection(lifetime: Lifetime, name : String, isServer : Boolean) : FlushableChannel {
    /**
     * The given name gets a fixed decoded prefix, and the result starts every log message written
     * by this class.
     */
    private val name = decrypt(2130193382, 2130206830, 107672699917064L.toInt()) + name
    /**
     * Numbering starts at 1, so the first data frame carries sequence 1. That is what
     * advanceAckSequence on the peer expects when its counter is still 0.
     */
    private val sendSequence = AtomicInteger(1)
    /**
     * Holds the highest sequence received from the peer. It is sent as the ack number in each
     * outgoing DataFrame and as the counter in the reconnect handshake.
     */
    private val frameCounter = AtomicInteger(0)

    /**
     * Holds frames that were sent but not yet confirmed, oldest at the head. Only the writer
     * coroutine appends to it, under sendMutex, and only discardAcknowledged removes from it.
     */
    private val pendingFrames = LinkedBlockingQueue<DataFrame>()
    /**
     * Holds the sum of size() over pendingFrames and is kept in step by enqueueFrame and pollFrame
     * alone.
     */
    private val pendingBytes = AtomicLong(0)
    private val channelId = if (isServer) "" else ""

    /**
     * The channel is unbounded, so trySend in forwardFrame never fails for lack of room; it fails
     * only once the channel is closed.
     */
    private val outgoingChannel = Channel<DataFrame>(Channel.UNLIMITED)

    /**
     * Stays null before setTransport and after disconnect; getCurrentTransport throws while it is
     * null.
     */
    private val currentTransport = AtomicReference<TransportInfo?>(null)
    /**
     * Serializes the writer loop with the resend in sendMessage, so a new frame can never reach
     * the wire ahead of older frames that are being resent.
     */
    private val sendMutex: Mutex = Mutex()
    /**
     * Is non-null from setTransport until sendMessage has finished resending on that same
     * transport; in that window the writer loop only queues frames.
     */
    private val pendingTransport = AtomicReference<TransportInfo?>(null)

    init {
        // Runs the writer on the IO dispatcher. The callback closes outgoingChannel, and the for
        // loop below then ends once the frames already queued are consumed.
        lifetime.launchAndJoinOnTerminationWithSoftCancellation(decrypt(2130193383, 2130201576, 107672699917064L.toInt()), ConnectionSettings.DATA_TRANSFER_LOG_MESSAGE_INTERVAL.setting().value(), { outgoingChannel.close() }, Dispatchers.IO) {
            for (frame in outgoingChannel) {
                sendMutex.withLock {
                    // The frame is queued before it is written. If the write fails and writeFrame
                    // swallows the IO error, or if no transport is set, the frame is still kept
                    // for sendMessage to resend.
                    enqueueFrame(frame)
                    // while a reconnection is in progress the queued frames are resent by sendMessage
                    if (pendingTransport.get() == null && currentTransport.get() != null) {
                        writeFrame(frame)
                    }
                }
            }
        }
    }

    override fun getName(): String {
        return name
    }

    /**
     * error() throws IllegalStateException, so every path that writes or receives fails fast while
     * no transport is set.
     */
    private fun getCurrentTransport(): TransportInfo {
        return currentTransport.get() ?: error(getName() + decrypt(556379210, -556396529, 15998196798626L.toInt()))
    }

    private fun getCurrentProtocol(): DelayChannel {
        return getCurrentTransport().getProtocol()
    }

    fun getPendingBytes(): Long {
        return pendingBytes.get()
    }

    /**
     * Handles one incoming data frame and returns true only when it is newer than anything
     * received before. Example: with frameCounter at 4, a frame with sequence 5 returns true, and
     * a repeat of sequence 4 returns false.
     */
    fun offerFrame(frame: DataFrame): Boolean {
        val key = 132435379085220L.toInt()
        Log.trace { getName() + decrypt(-62511269, 62502678, key) + channelId + decrypt(-62511268, 62498479, key) + frame }
        // The acknowledgment is applied first and even for duplicates, because a repeated frame
        // can still carry a newer ack number.
        discardAcknowledgedBy(frame)
        val result = advanceAckSequence(frame)
        Log.trace { getName() + decrypt(-62511267, 62501010, key) + result }
        return result
    }

    /**
     * The pending mark is set before the current transport. The writer loop tests pending first,
     * so it never sees the new transport without the mark and never writes directly ahead of the
     * resend. The caller must follow with sendMessage(transportInfo) to clear the mark.
     */
    fun setTransport(transportInfo: TransportInfo) {
        pendingTransport.set(transportInfo)
        currentTransport.set(transportInfo)
    }

    /**
     * Example: after three frames were sent and the peer's frame 7 was received, the next frame
     * gets sequence 4 and ack 7.
     */
    fun sendBytes(bytes: ByteArray) {
        val ack = frameCounter.get()
        sendFrame(DataFrame(sendSequence.getAndIncrement(), ack, bytes))
    }

    /**
     * Ack and heartbeat frames bypass the queue: they are written at once if the protocol is
     * connected and are never kept for resend. Only DataFrame goes through the writer coroutine.
     */
    fun sendFrame(frame: Frame) {
        val key = 90301358366559L.toInt()
        when (frame) {
            is AckFrame -> handleAckFrame(frame)
            is DataFrame -> handleDataFrame(frame)
            is FrameWrapper -> handleHeartbeatFrame(frame)
            else -> Log.error(decrypt(329033659, -329031456, key) + AckFrame::class.simpleName + decrypt(329033658, -329025804, key) + DataFrame::class.simpleName + decrypt(329033657, 329027241, key) + frame + decrypt(329033656, -329031073, key))
        }
    }

    /**
     * After disconnect the writer loop only queues frames. pendingFrames is left as it is, so the
     * next transport can resend it.
     */
    fun disconnect() {
        Log.info(getName() + decrypt(-2117125165, 2117140158, 124367190147881L.toInt()))
        clearTransports()
    }

    /**
     * Clearing the pending mark as well matters: a later setTransport starts from a clean state.
     */
    private fun clearTransports() {
        currentTransport.set(null)
        pendingTransport.set(null)
    }

    private fun handleDataFrame(frame: DataFrame) {
        forwardFrame(frame)
    }

    /**
     * Throws when no transport is set. When the protocol is not connected, the ack is dropped
     * without any log entry.
     */
    private fun handleAckFrame(frame: AckFrame) {
        val key = 116276750749022L.toInt()
        val protocol = getCurrentTransport().getProtocol()
        if (protocol.isConnected()) {
            Log.trace { getName() + decrypt(898856382, -898848928, key) + channelId + decrypt(898856383, -898838471, key) + frame }
            writeFrame(frame)
        }
    }

    private fun handleHeartbeatFrame(frame: FrameWrapper) {
        if (getCurrentTransport().getProtocol().isConnected()) writeFrame(frame)
    }

    private fun forwardFrame(frame: DataFrame) {
        // A failed trySend is passed to checkChannelResult, which throws only if the channel was
        // closed with a cause.
        outgoingChannel.trySend(frame).let(::checkChannelResult)
    }

    /**
     * Example: after outgoingChannel.close() with no cause, exceptionOrNull() is null, so the
     * method returns and the frame is silently dropped. A close with a cause rethrows that cause
     * to the sender.
     */
    private fun checkChannelResult(result: ChannelResult<Unit>) {
        if (result.isSuccess) return
        val exception = result.exceptionOrNull() ?: return
        throw exception
    }

    private fun writeFrame(frame: Frame) {
        val key = 99894232480810L.toInt()
        Log.trace { getName() + decrypt(-1883110191, -1883099403, key) + channelId + decrypt(-1883110178, -1883098117, key) + frame }
        try {
            getCurrentProtocol().send(frame)
        }
        catch (e: Throwable) {
            // IO and closed-channel errors are logged and swallowed so the writer loop and the
            // resend loop keep running. A data frame that failed this way stays in pendingFrames.
            if (e is ClosedChannelException || e is IOException) {
                Log.warn(getName() + decrypt(-1883110177, 1883100897, key) + e.message, e)
                Log.warn(getName() + decrypt(-1883110180, -1883101034, key))
                return
            }
            Log.error(getName() + decrypt(-1883110179, 1883108589, key) + e.message)
            // Any other throwable is rethrown. That includes the IllegalStateException from
            // getCurrentProtocol when no transport is set.
            throw e
        }
    }

    private fun discardAcknowledgedBy(frame: DataFrame) {
        val key = 137360141228022L.toInt()
        Log.trace { decrypt(1502834438, -1502807135, key) + frame }
        // The ack number is the highest peer-received sequence, so every queued frame up to it can
        // be dropped.
        discardAcknowledged(frame.ackNumber())
    }

    /**
     * Example: with the counter at 4, a frame with sequence 7 logs a gap because 5 was expected,
     * sets the counter to 7 and returns true. A frame with sequence 3 logs a warning and returns
     * false.
     */
    private fun advanceAckSequence(frame: DataFrame): Boolean {
        val key = 80717859458654L.toInt()
        val expectedSequence = frameCounter.get() + 1
        if (expectedSequence != frame.sequence()) {
            Log.warn(getName() + decrypt(1755903663, 1755873780, key) + channelId + decrypt(1755903660, -1755895653, key) + expectedSequence + decrypt(1755903661, 1755896066, key) + frame.sequence())
        }
        // Only a strictly newer sequence moves the counter. A gap is still accepted, and the
        // counter jumps over the missing numbers.
        if (frameCounter.get() < frame.sequence()) {
            Log.trace { getName() + decrypt(1755903634, -1755881528, key) + frameCounter.get() + decrypt(1755903635, 1755897800, key) + frame.sequence() }
            frameCounter.set(frame.sequence())
            return true
        }
        Log.warn(getName() + decrypt(1755903632, 1755904858, key) + frameCounter.get() + decrypt(1755903633, 1755898917, key) + frame.sequence() + decrypt(1755903638, 1755902166, key))
        return false
    }

    /**
     * Must run after setTransport(originalTransport). It sends a handshake carrying frameCounter,
     * waits for one reply, drops what the reply confirms and resends the rest. On success it
     * clears the pending mark so direct writes resume.
     */
    suspend fun sendMessage(originalTransport: TransportInfo) {
        val key = 24201979485109L.toInt()
        Log.info(getName() + decrypt(161227644, 161233387, key) + pendingFrames.size)
        // The handshake frame goes through the sendFrame dispatch like any other frame.
        sendFrame(FrameSerializer.create(frameCounter.get()))
        val response = receiveFrame()
        // Any other reply makes check throw IllegalStateException. The pending mark then stays
        // set, and the writer loop keeps only queuing.
        check(response is RetryFrame) { decrypt(161227647, 161239541, key) + response }
        Log.debug { getName() + decrypt(161227646, -161239477, key) + response.confirmedNumber() }
        // Confirmed frames are removed before the resend, so only unconfirmed frames go out again.
        discardAcknowledged(response.confirmedNumber())
        sendMutex.withLock {
            // The writer loop cannot add frames during this iteration because it needs sendMutex.
            // The resend therefore covers exactly the frames queued so far, oldest first.
            pendingFrames.forEachIndexed { index, frame ->
                Log.debug { getName() + decrypt(161227633, 161234967, key) + (index + 1) + decrypt(161227632, 161242166, key) + channelId + decrypt(161227635, -161227868, key) + frame }
                // stop resending once the transport was replaced or the coroutine was cancelled
                if (currentTransport.get() != originalTransport || !coroutineContext.isActive) {
                    // This return leaves sendMessage entirely, so the pending mark is not cleared
                    // here. A newer setTransport and sendMessage round takes over from that point.
                    return
                }
                // A failing frame is logged and the loop moves on to the next one.
                runCatching { writeFrame(frame) }.getOrLogException(Log)
            }
            // The mark is cleared only if it still points at originalTransport. A mark placed by a
            // later setTransport survives for that transport's own sendMessage.
            pendingTransport.compareAndExchange(originalTransport, null)
        }
    }

    /**
     * Removes frames from the head while their sequence is below the confirmed number, removes the
     * frame equal to it, and stops at the first greater one. Example: with 3, 4, 5, 6 queued and 5
     * confirmed, 3, 4 and 5 are removed and 6 stays. With 2 confirmed, nothing is removed.
     */
    private fun discardAcknowledged(remoteFrameConfirmedNumber: Int) {
        val key = 132769580760645L.toInt()
        while (pendingFrames.isNotEmpty()) {
            val frame = peekFrame()
            if (frame.sequence() == remoteFrameConfirmedNumber) {
                pollFrame()
                return
            }
            // A head frame beyond the confirmed number is kept, together with everything after it.
            if (frame.sequence() >= remoteFrameConfirmedNumber) {
                Log.trace { getName() + decrypt(743261876, 743256559, key) + channelId + decrypt(743261831, -743250803, key) + remoteFrameConfirmedNumber + decrypt(743261830, -743243865, key) + frame.sequence() + decrypt(743261878, 743270681, key) + remoteFrameConfirmedNumber }
                break
            }
            Log.trace { getName() + decrypt(743261876, 743256559, key) + channelId + decrypt(743261829, 743265263, key) + remoteFrameConfirmedNumber + decrypt(743261828, -743244633, key) + frame.sequence() + decrypt(743261878, 743270681, key) + remoteFrameConfirmedNumber }
            pollFrame()
        }
    }

    /**
     * This is the only place that adds to pendingFrames and pendingBytes. It is called solely from
     * the writer loop while sendMutex is held.
     */
    private fun enqueueFrame(frame: DataFrame) {
        val key = 110217261126296L.toInt()
        Log.trace { getName() + decrypt(189622852, -189608312, key) + frame }
        pendingFrames.offer(frame)
        pendingBytes.addAndGet(frame.size().toLong())
    }

    /**
     * Precondition: the queue is non-empty. poll() returns null on an empty queue, and size()
     * would then fail; discardAcknowledged checks isNotEmpty first.
     */
    private fun pollFrame(): DataFrame {
        return pendingFrames.poll().also {
            pendingBytes.addAndGet(-it.size().toLong())
        }
    }

    private fun peekFrame(): DataFrame {
        return pendingFrames.peek()
    }

    /**
     * Suspends until the current protocol delivers a frame and throws if no transport is set.
     * Cancellation is rethrown without a warning; other failures are logged as warnings and
     * rethrown.
     */
    suspend fun receiveFrame(): AckFrame {
        val key = 73402775427870L.toInt()
        Log.trace { getName() + decrypt(-1784339460, 1784332557, key) + currentTransport.get()?.getName() }
        val frame = try {
            try {
                getCurrentTransport().getProtocol().receive()
            }
            catch (e: Throwable) {
                if (e !is CancellationException) {
                    Log.warn(e)
                }
                throw e
            }
        }
        catch (e: Throwable) {
            Log.trace { getName() + decrypt(-1784339486, -1784331993, key) }
            throw e
        }
        Log.trace { getName() + decrypt(-1784339459, 1784333876, key) }
        return frame
    }

    companion object {
        /**
         * Both arrays have 51 slots, one per encoded log string. decryptedStrings caches the
         * decoded form for each slot.
         */
        private val encryptedStrings: Array<String?>
        private val decryptedStrings: Array<String?>

        init {
            // Splits two packed blocks into 51 segments. Each character of a segment is XORed with
            // the running seed combined with a mask chosen by the character's position modulo 7.
            val strings = arrayOfNulls<String>(51)
            var count = 0
            var packed = "\u00134j9T\r~\u0013"
            var packedLength = packed.length
            var segmentLength = 8
            var position = -1
            var seed = 78
            var secondPart = false
            while (true) {
                position++
                val chars = packed.substring(position, position + segmentLength).toCharArray()
                for (i in chars.indices) {
                    val mask = when (i % 7) {
                        0 -> 112
                        1 -> 87
                        2 -> 9
                        3 -> 90
                        4 -> 55
                        5 -> 110
                        else -> 29
                    }
                    chars[i] = (chars[i].code xor (seed xor mask)).toChar()
                }
                strings[count++] = String(chars).intern()
                position += segmentLength
                // The character just after a segment gives the length of the next segment, and the
                // position is then advanced past that length character.
                if (position < packedLength) {
                    segmentLength = packed[position].code
                    continue
                }
                // Both blocks have been consumed, so the table is complete.
                if (secondPart) {
                    break
                }
                // continue with the second packed block
                secondPart = true
                packed = "&\u0001_\u000ca8K&\u0001\u0010U\u00dbr\u008edc\u00c5\u0080\u00b4\u00c5\u00f2\u0007\u0009\u009a\u00a2\u0011\u0017\u0004_|\u001e\u00a5\u0012\u00f1\u00a0\u00bf\u00eb\u0095\u00bf>~\u00fb\u0005\u00ce\u00d4\u009a\u00d8\u0011tX\u0016\u0083EpG\u008f8O\u00d3\u00a00\u00e2\u00b9\u00eeV\"\u00b1\u0005\u00acq\u00d6\u00cd\u0085\u0001&\u0001&\u0001&\n\u00ee,\u0092\u00bcB\u00bb\u001a\u00b4=l\u0004.\u00c0\u0080\u001e\u0006]Yv\u00c43\u000b\u0009\u0009g\u00f2\u000bv\u00b4\u00f0\u00d8\u00a6\n\n+L\u008d\u00e5\u008bp\u001e!9\u0004}B\u009a\u00c3\u0011\u0018<\u001fb\u00be\u00d1^,\u0006@G\u00894\u0088\u00ea\u00a0\u00ec\u0010\u00f0\u00b8\u0016\u00e5\u000b\u00dc\u00a6\u00d2\u008f\u0008\n\u00af\u0016\u00a5J\u0088\u0010\u009f\u0003\u00ef\u0085\u00a0-\u009d\u00b3r\u00fdE\u00f8Z\u00d1\u00c3_\u0001&\u0001&\n\u00b92:\u00ae+\u00ef\u00a9\u0092\u001a\u00a8\u0008J\u00d6\u00be\u00b1\r\u00ab\u00165\u0013\u00e7\u0013\u00eb\u00d4=O\u0087\u0098\u00f9]\u00dc\u0087\u00c0`\u000c\u00f7\u000c\u00a9K\"\u00b5&\u00bc-\u000e\u00b3\\\u00be\u0087\u0002\u0094\u00ff\u00c9\u008eu\u00f9`\u00cd\u0095\u00dac!\u00fe;\u008d*Z\u00d4\u00aa\u0010\u00c6\u001d\u00f2\u00ca\u000bGI\u00ff\u0093\u00b1-\u00d2/|9\u00c2\u0009q\u0003k4'\u009a\u009f\u00d9\u0090\u0011\u0084\u0018\u0087\u00ad\u00a4t3\u0006\\|jN]\u0007\u0087\u00f3+\u001a\u00d6\u00f3\u00d2\u008c\u0093\u00f1\u00b5w\u00f4\u00bcL(\u00e6v>\u00f6v4\u008d\u00f8\u00f2\u00c5\u0013a@\r'\u0001}7\u0001\u00b2\u00e1\u00f1\u00b4\u0004*a\u0084<^\u00ab\u00c2\u00f9\u00b1\u00d0+/\u00dcO6\u0096}\u00f1]*!\u00c8i\u0096J\u0086\u00b3~\u00ddw\u001c4+\u00cam=#i\u0011\$\u00b8g3\u00bc\u00e0\u00ea\u0012\u00b2c\u00fa\u00d0V\u001f\u0084M\u00b78\u008d\u008c\u000b%\u00e5\u00b3\u00068\u009f\u00e3yZ\u00f3\u0006\u0010\u00ad\u007fm\u001a\u0087\u0092\u00b3\u00a7/\u00f5\\\u0001\u00d0Q@\u0002\u0006\u0005\u0091}\u00ddR(\$-\u00d7\u00b2B\u0014B\u00e47R?\u008f\u00c6C\u00ce\u0080f\u00af\u000eH\u00d1:z<\u001dO\u001d\u00e2\u00f9_\u0019\u00d7(\u00ae\u00f1k5\u0004-\u0019\u00fd]\u0019\u001f\u0013\u00ec\u008e\u00a0d\u00a6\u0088\u0000\u00ca\u0080\u001a~\u0000\u0000_2\u0093\u00ad\u00de\u000e\u0089+i\u001b\u0008\u009c&O6 \u00a6\u00c3\u009d\u0009a\u00cb\u0011\u009cz\u001ey\u00d4\u00b6-8\u0081\u0010\u009bA\n|k:F\u00c0I\u00c3\u0084\u00e8\u00bf\u0086\u00ba\u009c'#\u00eb\u00e5\u0082\u00de\u0092W\u009e\u0099\u00eaa\u00e9\u0083\u00c6\u0019R@\u00b4\u00fa_?,\u00fd\u0096\u0091\u001c\u0018\u00f4\u008d(\u00ae\u0089P\u0006\u0003Z\u00c0vhi\u001fN\u00ec]\u00c9Q\u0087\u00ab\u00fc\u008f\u00f5\u00b8pZ\u0011\u0016\u0092\u00dc\u00b7\u0082|Vya]lcd\u00aa|\u0011u\r\u00d8\u00ee\u00078\u00ad\u009a)W\u000f\u007ffnU\n\u00e2\u00c5\u0085P\u00dc0Wi\u00c5\u00d7\u0001>\u0001&\$%\u0019\u00fa\u001cz\u00ce\u00ddY\u000e\u00beFV\u0013b\u00ed\u00cd\u00c7\u00c9\u0014\u00f4\u00e8\u0099p\u00cfO3\u0012\u00c2\u008a\\\u0088\u00f7:\u0096\u000c\u0092\u0009\"iSF>2y\u00c7/\u001d\u0012\u00a4#\u00ba\u00c4|:\u00bd\u0080\u00d8\u00c90]o!\u008e\u00dd%\u00d4\u000c>I\u00c3\u00f0\u00045\u00e8\u00ed]\u0010h\u00b4\u0013sp\u00f2+q\u00a6\u00be\u009d\u0083I\u00ce\u00a8\u00d9\u0009\u0015|\u00bdz\u008f\u00d0\u00b2\u000c_\u0001&\u0001&"
                packedLength = packed.length
                segmentLength = 9
                position = -1
                seed = 123
            }
            // The decoded cache starts with every slot null and is filled one slot at a time by
            // decrypt.
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(51)
        }

        /**
         * Returns the log string for a slot. The slot comes from index XOR key XOR a constant,
         * masked to 16 bits, and must land between 0 and 50. The string is decoded on first use
         * and then served from decryptedStrings.
         */
        private fun decrypt(index: Int, seed: Int, key: Int): String {
            val slot = (index xor key xor 0xfffff8ec.toInt()) and 0xffff
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The low byte of the first encoded character selects an offset from a fixed
                // 256-entry table; codes above 254 fall to the else branch.
                val offset = when (chars[0].code and 0xff) {
                    0 -> 134
                    1 -> 3
                    2 -> 210
                    3 -> 79
                    4 -> 90
                    5 -> 194
                    6 -> 7
                    7 -> 96
                    8 -> 232
                    9 -> 246
                    10 -> 157
                    11 -> 56
                    12 -> 187
                    13 -> 121
                    14 -> 58
                    15 -> 151
                    16 -> 248
                    17 -> 233
                    18 -> 64
                    19 -> 234
                    20 -> 214
                    21 -> 32
                    22 -> 200
                    23 -> 59
                    24 -> 204
                    25 -> 94
                    26 -> 71
                    27 -> 15
                    28 -> 72
                    29 -> 215
                    30 -> 236
                    31 -> 249
                    32 -> 37
                    33 -> 132
                    34 -> 193
                    35 -> 203
                    36 -> 88
                    37 -> 166
                    38 -> 144
                    39 -> 201
                    40 -> 135
                    41 -> 217
                    42 -> 253
                    43 -> 63
                    44 -> 23
                    45 -> 209
                    46 -> 156
                    47 -> 175
                    48 -> 73
                    49 -> 161
                    50 -> 74
                    51 -> 75
                    52 -> 143
                    53 -> 252
                    54 -> 100
                    55 -> 153
                    56 -> 244
                    57 -> 47
                    58 -> 196
                    59 -> 52
                    60 -> 2
                    61 -> 57
                    62 -> 54
                    63 -> 10
                    64 -> 212
                    65 -> 221
                    66 -> 169
                    67 -> 22
                    68 -> 174
                    69 -> 138
                    70 -> 178
                    71 -> 145
                    72 -> 197
                    73 -> 110
                    74 -> 242
                    75 -> 78
                    76 -> 115
                    77 -> 123
                    78 -> 104
                    79 -> 231
                    80 -> 0
                    81 -> 39
                    82 -> 65
                    83 -> 155
                    84 -> 92
                    85 -> 141
                    86 -> 124
                    87 -> 149
                    88 -> 98
                    89 -> 49
                    90 -> 168
                    91 -> 247
                    92 -> 25
                    93 -> 188
                    94 -> 46
                    95 -> 66
                    96 -> 111
                    97 -> 61
                    98 -> 20
                    99 -> 137
                    100 -> 126
                    101 -> 1
                    102 -> 13
                    103 -> 199
                    104 -> 205
                    105 -> 8
                    106 -> 55
                    107 -> 9
                    108 -> 108
                    109 -> 53
                    110 -> 85
                    111 -> 171
                    112 -> 36
                    113 -> 222
                    114 -> 122
                    115 -> 164
                    116 -> 62
                    117 -> 77
                    118 -> 80
                    119 -> 129
                    120 -> 184
                    121 -> 226
                    122 -> 119
                    123 -> 142
                    124 -> 180
                    125 -> 130
                    126 -> 227
                    127 -> 150
                    128 -> 146
                    129 -> 241
                    130 -> 16
                    131 -> 112
                    132 -> 191
                    133 -> 35
                    134 -> 183
                    135 -> 170
                    136 -> 251
                    137 -> 118
                    138 -> 136
                    139 -> 116
                    140 -> 255
                    141 -> 21
                    142 -> 4
                    143 -> 28
                    144 -> 84
                    145 -> 11
                    146 -> 163
                    147 -> 159
                    148 -> 139
                    149 -> 125
                    150 -> 162
                    151 -> 192
                    152 -> 60
                    153 -> 177
                    154 -> 103
                    155 -> 102
                    156 -> 229
                    157 -> 243
                    158 -> 219
                    159 -> 182
                    160 -> 109
                    161 -> 179
                    162 -> 93
                    163 -> 41
                    164 -> 14
                    165 -> 239
                    166 -> 5
                    167 -> 76
                    168 -> 128
                    169 -> 43
                    170 -> 165
                    171 -> 68
                    172 -> 211
                    173 -> 67
                    174 -> 223
                    175 -> 254
                    176 -> 6
                    177 -> 172
                    178 -> 42
                    179 -> 198
                    180 -> 26
                    181 -> 225
                    182 -> 95
                    183 -> 148
                    184 -> 82
                    185 -> 50
                    186 -> 195
                    187 -> 18
                    188 -> 113
                    189 -> 147
                    190 -> 19
                    191 -> 140
                    192 -> 230
                    193 -> 220
                    194 -> 173
                    195 -> 224
                    196 -> 218
                    197 -> 238
                    198 -> 40
                    199 -> 70
                    200 -> 87
                    201 -> 44
                    202 -> 12
                    203 -> 181
                    204 -> 133
                    205 -> 186
                    206 -> 216
                    207 -> 240
                    208 -> 83
                    209 -> 228
                    210 -> 30
                    211 -> 185
                    212 -> 45
                    213 -> 107
                    214 -> 91
                    215 -> 208
                    216 -> 237
                    217 -> 160
                    218 -> 245
                    219 -> 154
                    220 -> 206
                    221 -> 213
                    222 -> 202
                    223 -> 189
                    224 -> 81
                    225 -> 176
                    226 -> 235
                    227 -> 158
                    228 -> 117
                    229 -> 250
                    230 -> 89
                    231 -> 207
                    232 -> 101
                    233 -> 190
                    234 -> 34
                    235 -> 131
                    236 -> 106
                    237 -> 31
                    238 -> 48
                    239 -> 69
                    240 -> 33
                    241 -> 152
                    242 -> 86
                    243 -> 114
                    244 -> 24
                    245 -> 29
                    246 -> 99
                    247 -> 97
                    248 -> 17
                    249 -> 38
                    250 -> 167
                    251 -> 105
                    252 -> 51
                    253 -> 127
                    254 -> 120
                    else -> 27
                }
                // The even and odd keys are the low byte and the second byte of seed XOR key, each
                // minus the offset, wrapped into 0..255. Example: a byte of 10 with an offset of
                // 30 gives -20, which becomes 236.
                val mixed = seed xor key
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate keys. After each character, its key is
                // rotated right by 3 within 8 bits and XORed with the decoded character. Example:
                // a key of 11 with a decoded code of 0 becomes 97.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Interning and caching mean later calls for the same slot return the same String
                // instance without decoding again.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }
}
