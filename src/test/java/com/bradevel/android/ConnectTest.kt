/*
 * Drives the connect flow end to end under Robolectric. A signed-in VornModel picks a server,
 * startTunnelService creates the VornTunnel service, and bringUpNetworks supplies the networks the
 * tunnel waits for before it reaches Connected. Assertions read the core configuration in
 * LibXray.config, the profiles the backend holds and the phase in VornTunnel.state. The shadowed
 * builder, service, network and socket classes let the tunnel run on the JVM, and the @After stops
 * any tunnel left running and destroys the service kept in service.
 */
package com.bradevel.android

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import libXray.LibXray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowTunnelService::class, ShadowRoutedNetwork::class, ShadowUnixSocket::class])
class ConnectTest : StandInTest() {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set by tests that keep their service so stop can destroy it after the tunnel has
     * disconnected; tests that never create one leave it null.
     */
    private var service: ServiceController<VornTunnel>? = null

    @After fun stop() = stopTunnel(service)

    /**
     * app.also runs storeSession before the model is built; the settle then waits until the server
     * list has loaded and no request is in flight.
     */
    private fun signedInModel() = VornModel(app.also { storeSession() }).also { settle { it.state.value.servers.isNotEmpty() && !it.state.value.busy } }
    /**
     * Throws NoSuchElementException when no server has that "_id".
     */
    private fun VornModel.server(id: String) = state.value.servers.first { it.value("_id") == id }
    private fun VornModel.profiles() = runBlocking { api.list("/vpn-profiles") }

    @Test
    fun chosenServerRunsTunnelUntilNotificationStop() {
        val model = signedInModel()
        // Passing false asks for this exact server rather than a quick connect.
        model.connect(model.server("nl-ams"), false)
        service = startTunnelService(app)
        // Until a network is reported, the tunnel stays in Connecting.
        assertEquals(Phase.Connecting, tunnelPhase)
        val profile = model.profiles().single()
        // The profile created for the server is also kept locally under "profile.<server id>" with
        // the same id.
        assertEquals(profile.value("id"), runBlocking { model.stored("profile.nl-ams") }.value("id"))
        bringUpNetworks(app)
        settle { tunnelPhase == Phase.Connected }
        val outbound = LibXray.config!!.getJSONArray("outbounds").getJSONObject(0)
        val vnext = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("vless", outbound.getString("protocol"))
        assertEquals("127.0.0.1", vnext.getString("address"))
        assertEquals(profile.getJSONObject("connection").getString("uuid"), vnext.getJSONArray("users").getJSONObject(0).getString("id"))
        // The notification's Disconnect action holds a PendingIntent; its saved intent is replayed
        // as start id 2 because startTunnelService used 1.
        val stop = tunnelNotification(app).actions.single { it.title == "Disconnect" }.actionIntent
        service!!.withIntent(shadowOf(stop).savedIntent).startCommand(0, 2)
        settle { tunnelPhase == Phase.Disconnected && LibXray.config == null }
    }

    @Test
    fun connectingAgainWhileTheTunnelStillShutsDownStartsAFreshTunnel() {
        val model = signedInModel()
        model.connect(model.server("nl-ams"), false)
        val first = startTunnelService(app)
        bringUpNetworks(app)
        settle { tunnelPhase == Phase.Connected }
        // Stopped off the main thread, the shutdown waits for the main looper, so the new START
        // reaches the instance while it is still closing.
        thread { VornTunnel.stop() }.join()
        // Issues a new START, with a config built from the same profile, while the first instance
        // is still closing.
        VornTunnel.start(app, TunnelConfig.from("Amsterdam", model.profiles().single().getJSONObject("connection")))
        // That START goes to the closing instance; startTunnelService then waits for a further
        // START, and the first service is destroyed only after the new one exists.
        first.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        service = startTunnelService(app).also { first.destroy() }
        bringUpNetworks(app)
        settle { tunnelPhase == Phase.Connected }
    }

    @Test
    fun quickConnectAsksConsentTakesFirstServerAndDisconnectButtonStops() {
        storeSession()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitFor { runCatching { compose.onNodeWithText("Quick connect").assertIsEnabled() }.isSuccess }
            // A non-null prepare result makes the app ask for consent; startTunnelService later
            // resets it to null.
            ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
            compose.onNodeWithText("Quick connect").performClick()
            it.onActivity { activity ->
                val consent = shadowOf(activity).nextStartedActivityForResult
                assertEquals("android.net.vpn.CONSENT", consent.intent.action)
                // Returns RESULT_OK so the app goes on to start the tunnel.
                shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
            }
            service = startTunnelService(app)
            // Quick connect is expected to land on de-fra.
            assertEquals("de-fra", VornTunnel.state.value.serverId)
            bringUpNetworks(app)
            settle { tunnelPhase == Phase.Connected }
            compose.waitForText("Protected")
            compose.onNodeWithText("Disconnect").performClick()
            settle { tunnelPhase == Phase.Disconnected && LibXray.config == null }
            compose.waitForText("Quick connect")
        }
    }

    @Test
    fun profileIsCreatedReusedByQuickConnectAndReplacedForAnotherServer() {
        val model = signedInModel()
        fun connect(id: String, quick: Boolean): String {
            model.connect(model.server(id), quick)
            // check fails at once with the model's error text instead of waiting out the timeout;
            // a round ends when the model is idle and a service start has been requested.
            settle { check(model.state.value.error.isEmpty()) { model.state.value.error }; !model.state.value.busy && shadowOf(app).peekNextStartedService() != null }
            // Cleared so the next round's peek sees only its own start.
            shadowOf(app).clearStartedServices()
            return VornTunnel.state.value.serverId.also { VornTunnel.stop() }
        }
        assertEquals("se-sto", connect("se-sto", false))
        val created = model.profiles().single()
        assert(runBlocking { model.stored("profile.se-sto") }.value("request").isNotBlank())
        // A quick connect reuses the existing profile, so it still goes to se-sto although de-fra
        // is passed.
        assertEquals("se-sto", connect("de-fra", true))
        assertEquals(created.value("id"), model.profiles().single().value("id"))
        assertEquals("gb-lon", connect("gb-lon", false))
        // Choosing another server replaces the profile rather than adding a second one.
        assertEquals("gb-lon", model.profiles().single().value("serverId"))
    }

    @Test
    fun tunnelConfigRejectsUnsupportedConnections() {
        val good = json("protocol" to "vless", "transport" to "tcp", "security" to "reality", "endpoint" to "h.example:443",
            "serverName" to "s", "realityPublicKey" to "k", "shortId" to "1", "uuid" to "u")
        assertEquals("h.example", TunnelConfig.from("X", good).host)
        for ((key, bad) in listOf("protocol" to "vmess", "transport" to "ws", "security" to "tls", "endpoint" to "h.example:0", "endpoint" to ":443"))
            // Each bad pair changes one key in a fresh copy of good, so no change carries into the
            // next iteration; port 0 and an empty host must be rejected like the unsupported
            // protocol, transport and security.
            assertThrows(IllegalArgumentException::class.java) { TunnelConfig.from("X", JSONObject(good.toString()).put(key, bad)) }
    }
}
