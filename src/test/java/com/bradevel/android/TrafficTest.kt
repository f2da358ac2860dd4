/*
 * card() signs in, starts VornTunnel and its service under shadowed VPN, network and socket
 * classes, and follows the traffic card from unavailable through measuring to zero rates. The
 * second test serves counter pairs over a unix socket, drives sampleTunnelTraffic on the main
 * dispatcher by advancing the looper clock and checks each reported value.
 */
package com.bradevel.android

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ActivityScenario
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowTunnelService::class, ShadowRoutedNetwork::class, ShadowUnixSocket::class])
class TrafficTest : StandInTest() {
    @get:Rule val compose = createEmptyComposeRule()
    private var service: ServiceController<VornTunnel>? = null

    @After fun stop() = stopTunnel(service)

    /** Short name: the tunnel's stats socket lives under a cache path named after the test, and unix paths stop at 108 bytes. */
    @Test
    fun card() {
        storeSession()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Quick connect")
            VornTunnel.start(app, TunnelConfig.from("Frankfurt", json("protocol" to "vless", "transport" to "tcp", "security" to "reality",
                "endpoint" to "de-fra.vpn-service.example:443", "serverName" to "s", "realityPublicKey" to "k", "shortId" to "1", "uuid" to "u"), "de-fra"))
            service = startTunnelService(app)
            compose.waitForText("Traffic unavailable")
            bringUpNetworks(app)
            compose.waitForText("Measuring…")
            settle { !VornTunnel.traffic.value.isNullOrEmpty() }
            // LibXray's metrics socket always reports zero uplink and downlink, so both rates read
            // 0 B/s.
            compose.onNodeWithContentDescription("Download 0 B/s").assertExists()
            compose.onNodeWithContentDescription("Upload 0 B/s").assertExists()
        }
    }

    @Test
    fun samplerGivesRatesAndResetsWhenCounterGoesBack() {
        val socket = Files.createTempDirectory("m").resolve("s")
        // Pairs are (downlink, uplink) totals, one per connection: (0,0) sets a baseline,
        // (2000,1000) one second later gives TrafficRate(2000.0, 1000.0), and (100,50) is lower
        // than before, so the sampler resets.
        val counters = ArrayDeque(listOf(0L to 0L, 2000L to 1000L, 100L to 50L))
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(socket))
        thread(isDaemon = true) {
            while (server.isOpen) runCatching {
                server.accept().use { client ->
                    client.read(ByteBuffer.allocate(1024))
                    // Once the queue is empty the connection closes without a reply, which the
                    // sampler reports as null.
                    val (down, up) = counters.removeFirstOrNull() ?: return@use
                    val body = """{"stats":{"inbound":{"tun":{"downlink":$down,"uplink":$up}}}}"""
                    // The chunk size is the body length in hex, so a 60-character body is
                    // announced as 3c.
                    client.write(ByteBuffer.wrap("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n${body.length.toString(16)}\r\n$body\r\n0\r\n\r\n".toByteArray()))
                }
            }
        }
        val seen = mutableListOf<List<TrafficRate>?>()
        val sampling = CoroutineScope(Dispatchers.Main).launch { sampleTunnelTraffic(socket.toFile()) { seen += it } }
        for (n in 1..4) {
            // The first sample needs no clock advance; each later one waits for one second of
            // main-looper time.
            if (n > 1) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            settle(step = 0) { seen.size == n }
        }
        sampling.cancel()
        server.close()
        // One result per counter pair plus null for the missing reply: baseline, rate, reset,
        // failure.
        assertEquals(listOf(emptyList(), listOf(TrafficRate(2000.0, 1000.0)), emptyList(), null), seen)
    }
}
