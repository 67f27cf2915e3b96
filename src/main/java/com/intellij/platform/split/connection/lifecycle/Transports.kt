package com.intellij.platform.split.connection.lifecycle

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.split.connection.TransportType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/** Creators of transports, raced by [startTransports]. */
interface TransportCreatorSource {
  fun getCreators(): List<TransportCreator>
  fun getCreators(transportType: TransportType): List<TransportCreator>
  fun addCreator(creator: TransportCreator)
  fun addCreators(creators: List<TransportCreator>)
  suspend fun startTransports(lifetime: Lifetime): TransportInfo
}

interface TransportCreator {
  val type: TransportType
  val name: String

  /** The first transport of this creator that connected and was checked, or null when none did. */
  suspend fun create(lifetime: LifetimeDefinition, counter: Int): TransportInfo?
}

interface Transport {
  val name: String

  /** Connects; null when the connection did not come up. */
  suspend fun connect(lifetime: LifetimeDefinition): TransportInfo?
}

object TransportLogging {
  private val logger = logger<Transport>()

  fun getLogger(): Logger = logger
}

/** Runs one [ConnectAttempt] for each of [transports] to [address]; the first that is ready wins. */
internal class ConnectAttemptCreator(
  override val type: TransportType,
  private val registry: TransportCreatorRegistry,
  private val address: String,
  private val transports: List<Transport>,
) : TransportCreator {
  override val name: String = "${type.stringId} $address"

  override suspend fun create(lifetime: LifetimeDefinition, counter: Int): TransportInfo? {
    val future = CompletableFuture<TransportInfo>()
    val remaining = AtomicInteger(transports.size)
    coroutineScope {
      transports.forEachIndexed { index, transport ->
        launch { ConnectAttempt(lifetime, transport, "[$name #$counter.$index] ", index, registry, future, remaining, address).run() }
      }
    }
    return runCatching { future.await() }.getOrNull()
  }
}
