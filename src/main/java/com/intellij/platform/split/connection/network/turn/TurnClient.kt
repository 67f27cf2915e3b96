/*
 * Runs every TURN request through send and transact: transact registers a deferred under the
 * request's transaction ID and resends the encoded bytes until the receiving coroutine completes
 * that deferred with the server's answer. Datagrams from the server that are ChannelData go to the
 * relayed socket instead. Credentials are created only once the server answers 401 or 438, and the
 * keep-alive coroutine and the receiver start in the constructor and stop with the client's
 * lifetime.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.split.connection.network.turn.data.ChannelInfo
import com.intellij.platform.split.connection.network.turn.data.TurnAllocation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withTimeoutOrNull
import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.ErrorCodeAttribute
import org.ice4j.attribute.LifetimeAttribute
import org.ice4j.attribute.NonceAttribute
import org.ice4j.attribute.RealmAttribute
import org.ice4j.attribute.XorRelayedAddressAttribute
import org.ice4j.message.ChannelData
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request
import org.ice4j.security.LongTermCredential
import org.ice4j.security.LongTermCredentialSession
import org.ice4j.stack.StunStack
import org.ice4j.stack.TransactionID

/**
 * A TURN client over UDP with long-term credentials: it allocates a relayed address on [serverAddress], installs
 * permissions and channels to peers, and keeps the allocation and the channels refreshed while [lifetime] lasts.
 * [socket] carries the datagrams to and from the bound peers.
 */
class TurnClient(
  private val lifetime: Lifetime,
  private val serverAddress: InetSocketAddress,
  private val username: String,
  private val password: String,
  refreshDelay: Duration = 30.seconds,
  private val channelLifetime: Duration = 10.minutes,
) {
  companion object {
    internal val logger = logger<TurnClient>()
    private const val UDP_PROTOCOL: Byte = 17
    private const val UNAUTHORIZED = 401
    private const val STALE_NONCE = 438
    /**
     * Waits after each send; four sends in all, so an unanswered request fails after 250 + 500 +
     * 1000 + 2000 = 3750 ms.
     */
    private val RETRANSMIT_TIMEOUTS_MS = longArrayOf(250, 500, 1000, 2000)
  }

  /**
   * One socket on a system-chosen port carries all traffic to and from the server.
   */
  private val udp = DatagramSocket()
  private val stunStack = StunStack()
  /**
   * Keyed by ByteBuffer because its equals compares contents, while two distinct byte arrays
   * holding the same ID are never equal as keys.
   */
  private val transactions = ConcurrentHashMap<ByteBuffer, CompletableDeferred<Message>>()

  /**
   * Null until the first 401 or 438 answer; requests sent before that carry no credentials.
   */
  @Volatile
  private var credentials: LongTermCredentialSession? = null

  @Volatile
  var activeAllocationOrNull: TurnAllocation? = null
    private set

  val isKeepAliveThreadRunning = AtomicBoolean(false)
  val socket = TurnRelayedSocket(this)

  init {
    // Closing the socket makes the blocked receive throw, and the receive loop then stops.
    lifetime.onTermination {
      udp.close()
      stunStack.shutDown()
    }
    lifetime.launch(Dispatchers.IO) { receivePackets() }
    lifetime.launch {
      try {
        TurnClientKeepAliveThread(this@TurnClient, lifetime, refreshDelay).keepAlive()
      }
      finally {
        // Reset whether the keep-alive ends normally, by failure or by cancellation.
        isKeepAliveThreadRunning.set(false)
      }
    }
  }

  suspend fun allocate(): TurnAllocation {
    send({ MessageFactory.createAllocateRequest(UDP_PROTOCOL, false) },
         AllocateRequestHandler(this), AllocateWithAuthRequestHandler(this))
    // send throws on any non-success answer, so a success handler has run here; the !! throws if
    // none set an allocation.
    return activeAllocationOrNull!!
  }

  suspend fun createPermission(peerAddress: TransportAddress) {
    send({ MessageFactory.createCreatePermissionRequest(peerAddress, it) }, CreatePermissionRequestHandler(this, peerAddress))
  }

  suspend fun channelBind(channelNumber: Char, peerAddress: TransportAddress) {
    // The nonce handler runs only when the bind needed a credential retry.
    send({ MessageFactory.createChannelBindRequest(channelNumber, peerAddress, it) },
         ChannelBindRequestHandler(this, channelNumber, peerAddress),
         ChannelBindWithNonceRequestHandler(this, channelNumber, peerAddress))
  }

  suspend fun refreshAllocation() {
    // A success answer without a LIFETIME attribute makes the cast throw.
    send({ MessageFactory.createRefreshRequest() }, { response ->
      val seconds = (response.getAttribute(Attribute.LIFETIME) as LifetimeAttribute).lifetime
      // Does nothing when no allocation is active.
      activeAllocationOrNull?.refresh(seconds.seconds)
      logger.debug { "TURN allocation refreshed for $seconds s" }
      response
    })
  }

  internal fun activateAllocationFromSuccessResponse(message: Message) {
    // The relayed address is XOR-encoded, so decoding it needs the transaction ID.
    val relayedAddress = (message.getAttribute(Attribute.XOR_RELAYED_ADDRESS) as XorRelayedAddressAttribute)
      .getAddress(message.transactionID)
    val seconds = (message.getAttribute(Attribute.LIFETIME) as LifetimeAttribute).lifetime
    // The previous allocation's lifetime ends before the new one replaces it, so at most one stays
    // alive.
    activeAllocationOrNull?.lifetime?.terminate()
    activeAllocationOrNull = TurnAllocation(lifetime.createNested(), relayedAddress, seconds.seconds)
    logger.info("TURN allocation $relayedAddress on $serverAddress for $seconds s")
  }

  internal fun updatePeerPermissions(peerAddress: TransportAddress) {
    logger.debug { "TURN permission installed for ${peerAddress.address}" }
  }

  /**
   * The first peer stored for a channel number stays; a later call with another address returns
   * that existing entry.
   */
  internal fun getOrPutChannelInfo(channelNumber: Char, peerAddress: InetSocketAddress): ChannelInfo =
    socket.peersByChannel.getOrPut(channelNumber) { ChannelInfo(channelNumber, peerAddress, channelLifetime) }

  internal fun sendToServer(bytes: ByteArray) {
    udp.send(DatagramPacket(bytes, bytes.size, serverAddress))
  }

  /**
   * Sends a request and runs [handler] on its success response. A request answered 401 (no credentials yet) or
   * 438 (stale nonce) is sent once more with the realm and nonce of that answer, and [retryHandler] runs on its success.
   */
  private suspend fun send(
    createRequest: (transactionId: ByteArray) -> Request,
    handler: suspend (Message) -> Message,
    retryHandler: suspend (Message) -> Message = handler,
  ): Message {
    var response = transact(createRequest)
    var successHandler = handler
    // Only one retry: a second 401 or 438 falls through to the error below.
    if (errorCode(response) == UNAUTHORIZED || errorCode(response) == STALE_NONCE) {
      updateCredentials(response)
      response = transact(createRequest)
      successHandler = retryHandler
    }
    if (!Message.isSuccessResponseType(response.messageType)) {
      // Trailing NUL characters are cut from the reason phrase before it goes into the error text.
      val error = response.getAttribute(Attribute.ERROR_CODE) as ErrorCodeAttribute?
      throw TurnError("${response.name} from $serverAddress: ${error?.errorCode?.code} ${error?.reasonPhrase?.trimEnd('\u0000')}")
    }
    return successHandler(response)
  }

  private fun errorCode(response: Message): Int? = (response.getAttribute(Attribute.ERROR_CODE) as ErrorCodeAttribute?)?.errorCode?.code

  private fun updateCredentials(response: Message) {
    val realm = (response.getAttribute(Attribute.REALM) as RealmAttribute?)?.realm
    val nonce = (response.getAttribute(Attribute.NONCE) as NonceAttribute?)?.nonce
    if (realm == null || nonce == null) throw TurnError("${response.name} from $serverAddress holds no realm and nonce")
    val current = credentials
    // A new session is made only when the realm changes, and the old one is unregistered first;
    // the nonce is updated every time.
    if (current == null || !current.realmEquals(realm)) {
      current?.let { stunStack.credentialsManager.unregisterAuthority(it) }
      credentials = LongTermCredentialSession(LongTermCredential(username, password), realm).also {
        stunStack.credentialsManager.registerAuthority(it)
      }
    }
    credentials!!.nonce = nonce
  }

  /** Sends the request, resending it while unanswered, and returns the server's response. */
  private suspend fun transact(createRequest: (transactionId: ByteArray) -> Request): Message {
    // A fresh ID each time, so a credential retry is a new transaction.
    val transactionId = TransactionID.createNewTransactionID().bytes
    val request = createRequest(transactionId)
    request.transactionID = transactionId
    credentials?.addAttributes(request)
    // Encoded once; every retransmission sends the same bytes and the same ID.
    val bytes = request.encode(stunStack)
    val key = ByteBuffer.wrap(transactionId)
    val response = CompletableDeferred<Message>()
    // Registered before the first send so an answer that arrives quickly is not lost; a late
    // answer to an earlier send completes the same deferred.
    transactions[key] = response
    try {
      for (timeout in RETRANSMIT_TIMEOUTS_MS) {
        sendToServer(bytes)
        withTimeoutOrNull(timeout) { response.await() }?.let { return it }
      }
    }
    finally {
      // Removed on an answer, on timeout and on cancellation alike.
      transactions.remove(key)
    }
    throw TurnError("${request.name} to $serverAddress got no answer")
  }

  private fun receivePackets() {
    val buffer = ByteArray(65536)
    while (lifetime.isAlive) {
      val packet = DatagramPacket(buffer, buffer.size)
      try {
        udp.receive(packet)
        // Datagrams from any other address or port are dropped.
        if (packet.socketAddress != serverAddress) continue
        // Copied because the buffer is reused for the next packet.
        val bytes = buffer.copyOf(packet.length)
        if (ChannelData.isChannelDataMessage(bytes)) {
          val channelData = ChannelData.decode(bytes, 0.toChar(), bytes.size.toChar())
          socket.receive(channelData.channelNumber, channelData.data)
        }
        else {
          val message = Message.decode(bytes, 0, bytes.size)
          // An answer whose transaction is unknown or already finished is dropped.
          transactions[ByteBuffer.wrap(message.transactionID)]?.complete(message)
        }
      }
      catch (e: Exception) {
        // A closed socket ends the loop; other failures are logged and the loop goes on.
        if (udp.isClosed) break
        logger.warn("Could not take a packet from the TURN server $serverAddress", e)
      }
    }
  }
}
