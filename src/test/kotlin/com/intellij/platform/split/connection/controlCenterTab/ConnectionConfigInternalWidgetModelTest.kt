/*
 * Tests the connection-configuration widget model against a socket transport connected to a
 * loopback peer. Each test instance registers one wire entry under the current client's id and
 * enables the widget service. It then builds models through the inner Model subclass, which
 * supplies this instance's ping property, registry and widget state. Tests drive properties or the
 * message bus and check formatted strings, persisted state, the measured send time or the traffic
 * text. tearDown terminates the shared lifetime and closes the peer.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.currentSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.lifecycle.TransportInfo
import com.intellij.platform.split.connection.property.awaitValue
import com.intellij.platform.split.connection.property.frames.queued.DataFrame
import com.intellij.platform.split.connection.property.frames.queued.FrameWrapper
import com.intellij.platform.split.connection.registry.*
import com.intellij.platform.split.connection.socket.SocketTransport
import com.intellij.platform.split.host.LoopbackPeer
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Property
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import kotlin.test.*
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTime

class ConnectionConfigInternalWidgetModelTest {
  private val lifetime = LifetimeDefinition()
  private val peer = LoopbackPeer()
  private val registry = WireEntryRegistry(lifetime)
  private val directPings = Property(0)
  private val state = ConnectionConfigurationWidgetState()
  /**
   * The transport connects while fields initialise. assertNotNull fails construction of the test
   * instance if connect returns null.
   */
  private val transport: TransportInfo = runBlocking { assertNotNull(SocketTransport(peer.address).connect(lifetime)) }
  /**
   * A nested lifetime for the registered session, so the traffic test can end just that session
   * while the outer lifetime and transport stay up.
   */
  private val protocol = lifetime.createNested()

  init {
    val clientId = application.currentSession.clientId
    registry.register(clientId, WireEntry(WireSession(WireClient(clientId, "client", "Client", transport), protocol)))
    // JUnit creates a new instance for each test by default, so this runs before every test and
    // re-enables the service after the test that disables it.
    service<ConnectionConfigurationWidgetService>().setEnabled(true)
  }

  /** Stands in for the host's tab: its pings, its wire storage and its persisted state. */
  private inner class Model : ConnectionConfigInternalWidgetModel(lifetime, object : Project { override val name = "p" }) {
    // A fresh property each call, so only the direct pings are driven by the tests.
    override fun getUiPings(project: Project) = Property(0)
    override fun getDirectPings(project: Project) = directPings
    override fun getWireStorage() = registry
    // Every Model built in one test shares this state object, which lets a second model see what
    // the first persisted.
    override val componentState get() = state
  }

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    peer.close()
  }

  /**
   * A send on the delay channel is timed because the time it blocks is how the applied delay shows
   * up.
   */
  private fun sendTime() = measureTime { transport.getDelayChannel().send(FrameWrapper("x")) }

  /** The one-way delay of the 400 ms ping delay that the tests set. */
  private val oneWayDelay = 200.milliseconds

  @Test
  fun `pings are shown formatted and a direct ping delay reaches the wire as the one-way delay`() {
    val model = Model()
    directPings.value = 42
    assertEquals("  42 ms", model.pingsDirectProperty.value)
    directPings.value = 1500
    assertEquals("  1.5 s", model.pingsDirectProperty.value)
    // Set as text, the way an edited field would hand it in. The following send should then take
    // at least oneWayDelay.
    model.delayPingDirectProperty.value.set("400")
    assertTrue(sendTime() >= oneWayDelay, "one-way delay")
  }

  @Test
  fun `with the widget disabled no delay is applied`() {
    service<ConnectionConfigurationWidgetService>().setEnabled(false)
    Model().delayPingDirectProperty.value.set("400")
    // The same 400 entered while disabled must leave the send faster than oneWayDelay.
    assertTrue(sendTime() < oneWayDelay)
  }

  @Test
  fun `a changed property is persisted, restored by a new model, and reset to its default`() {
    val model = Model()
    model.delayPingUiProperty.value.set("300")
    model.connectionIdleTimeoutProperty().value.set("7")
    // The state stores the number 300, while the property holds the text "300".
    assertEquals(300, state.delayPingUi.value)
    // A new model reads the same state, so it starts with the value persisted by the first model.
    assertEquals("300", Model().delayPingUiProperty.value.value)
    model.resetConfiguration()
    // After reset, every listed config property and the UI ping delay report their defaults.
    assertTrue(model.connectionConfigProperties.all { it.isDefault() } && model.delayPingUiProperty.isDefault())
  }

  /**
   * Relies on the idle timeout being the first entry of connectionConfigProperties. The cast
   * throws if a property of another type comes first.
   */
  private fun Model.connectionIdleTimeoutProperty() =
    connectionConfigProperties.first() as ConnectionConfigDurationProperty

  @Test
  fun `a state message on the topic sets enabledProperty`() {
    val model = Model()
    model.subscribeOnProxyState(lifetime)
    // syncPublisher calls subscribers on the calling thread before it returns, so the assertions
    // right after see the change.
    application.messageBus.syncPublisher(ConnectionConfigurationWidgetInternalListener.TOPIC).onStateChanged(false)
    assertFalse(model.enabledProperty.value)
    assertFalse(service<ConnectionConfigurationWidgetService>().isEnabled())
  }

  @Test
  fun `the wire's state is shown as its connection status`() {
    val model = Model()
    assertEquals("CONNECTED", model.wireConnectionStateProperty.value)
    // Closing the underlying connection is expected to move the displayed status to NOT_CONNECTED.
    // awaitValue waits for that rather than checking once.
    transport.connection().close()
    model.wireConnectionStateProperty.awaitValue { it == "NOT_CONNECTED" }
  }

  @Test
  fun `the registered wire's traffic is shown with growing counts until its protocol ends`() {
    val model = Model()
    model.startWireStatsUpdater(lifetime)
    (1..2).forEach { transport.getDelayChannel().send(DataFrame(it, 0, "abc".toByteArray())) }
    // Two frames of 3 bytes each give the 6 B expected in each direction. After two more frames
    // the expected counts are 12 B.
    model.transportSpeedStateProperty.awaitValue { it == "Client: sent 6 B, received 6 B" }
    (3..4).forEach { transport.getDelayChannel().send(DataFrame(it, 0, "abc".toByteArray())) }
    model.transportSpeedStateProperty.awaitValue { it == "Client: sent 12 B, received 12 B" }
    // Ending the registered session's lifetime is expected to clear the traffic line to an empty
    // string.
    protocol.terminate()
    model.transportSpeedStateProperty.awaitValue { it == "" }
  }
}
