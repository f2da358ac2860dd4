/*
 * Robolectric shadows and helpers that let VornTunnel run in JVM tests. The builder and service
 * shadows accept the VPN setup, the network shadow resolves and connects through the JVM, and the
 * socket shadow carries LocalSocket traffic over a java.nio unix-domain channel. Tests call
 * startTunnelService to create the service for the START the app requested, bringUpNetworks to
 * report the networks the tunnel waits on, and stopTunnel afterwards. settle is the loop these
 * helpers use to run the main looper until a condition holds.
 */
package com.bradevel.android

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLConnection
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.time.Duration
import libXray.LibXray
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService

/** The system's side of a VPN: numeric addresses parse on the JVM, establish gives a file, underlying networks are accepted. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * The real builder, so the string overloads can pass numeric addresses on to its InetAddress
     * overloads.
     */
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefix: Int): VpnService.Builder = builder.addAddress(InetAddress.getByName(address), prefix)

    @Implementation
    fun addRoute(address: String, prefix: Int): VpnService.Builder = builder.addRoute(InetAddress.getByName(address), prefix)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null).apply { deleteOnExit() }, ParcelFileDescriptor.MODE_READ_WRITE)
}

@Implements(VpnService::class)
class ShadowTunnelService : ShadowVpnService() {
    @Implementation
    fun setUnderlyingNetworks(networks: Array<Network>?) = true
}

/** A network resolves and connects through the JVM (its hosts file points the app's names at the stand-in). */
@Implements(Network::class)
class ShadowRoutedNetwork : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    fun openConnection(url: URL, proxy: Proxy): URLConnection = url.openConnection(proxy)
}

/** A filesystem LocalSocket over a java.nio unix-domain channel. */
@Implements(LocalSocket::class)
class ShadowUnixSocket {
    private lateinit var channel: SocketChannel
    /**
     * Read timeout in milliseconds; the default of 0 makes Selector.select wait without limit.
     */
    private var timeout = 0L

    @Implementation
    fun connect(endpoint: LocalSocketAddress) {
        // Non-blocking, so reads can wait through a Selector with the timeout.
        channel = SocketChannel.open(UnixDomainSocketAddress.of(endpoint.name)).apply { configureBlocking(false) }
    }

    @Implementation
    fun setSoTimeout(n: Int) { timeout = n.toLong() }

    @Implementation
    fun getInputStream(): InputStream = object : InputStream() {
        // Returns -1 at end of stream, otherwise the byte as 0..255.
        override fun read() = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xff }
        // Opens a new Selector for each read, closed by use, which also drops the registration. If
        // nothing is readable within the timeout it throws SocketTimeoutException; otherwise
        // channel.read returns the count or -1.
        override fun read(b: ByteArray, off: Int, len: Int): Int = Selector.open().use { selector ->
            channel.register(selector, SelectionKey.OP_READ)
            if (selector.select(timeout) == 0) throw SocketTimeoutException()
            channel.read(ByteBuffer.wrap(b, off, len))
        }
    }

    @Implementation
    fun getOutputStream(): OutputStream = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        override fun write(b: ByteArray, off: Int, len: Int) {
            val buffer = ByteBuffer.wrap(b, off, len)
            // A non-blocking write may take only part of the buffer, so it repeats until all of it
            // is written.
            while (buffer.hasRemaining()) channel.write(buffer)
        }
    }

    @Implementation
    fun close() { if (::channel.isInitialized) channel.close() }
}

/** Runs the main looper, its clock moving on by [step] ms a round, until [done]. */
fun settle(timeout: Long = 20_000, step: Long = 250, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeout
    val looper = shadowOf(Looper.getMainLooper())
    while (true) {
        looper.idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "Timed out; tunnel ${VornTunnel.state.value}, core ${LibXray.config != null}" }
        Thread.sleep(20)
        looper.idleFor(Duration.ofMillis(step))
    }
}

val tunnelPhase get() = VornTunnel.state.value.phase

/** With VPN consent and notifications granted, takes the START VornTunnel.start left and creates the service for it. */
fun startTunnelService(app: Application): ServiceController<VornTunnel> {
    // A null prepare result means VPN consent is already given.
    ShadowVpnService.setPrepareResult(null)
    shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    var intent: Intent? = null
    // nextStartedService removes the intent it returns, so the intent is kept when found.
    settle { shadowOf(app).nextStartedService?.also { intent = it } != null }
    // Uses start id 1, which is why the tests send later commands with id 2.
    return Robolectric.buildService(VornTunnel::class.java, intent).create().startCommand(0, 1)
}

/** A validated Wi-Fi network for the tunnel's callback, then the VPN as the default network. */
fun bringUpNetworks(app: Application) {
    val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    val wifi = capabilities(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    // Wi-Fi is reported only to the registered callbacks, as a validated network with id 100.
    connectivity.networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(100), wifi) }
    connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
    // Removing NOT_VPN marks these capabilities as a VPN.
    val vpn = capabilities(NetworkCapabilities.TRANSPORT_VPN).also { shadowOf(it).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) }
    connectivity.setNetworkCapabilities(ShadowNetwork.newInstance(ConnectivityManager.TYPE_VPN), vpn)
}

private fun capabilities(transport: Int, vararg extra: Int) = ShadowNetworkCapabilities.newInstance().also { caps ->
    shadowOf(caps).addTransportType(transport)
    (extra.toList() + NetworkCapabilities.NET_CAPABILITY_INTERNET).forEach { shadowOf(caps).addCapability(it) }
}

/**
 * Reads the notification posted with id 1.
 */
fun tunnelNotification(app: Application) = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)

/** Stops whatever tunnel a test left, so no core, lock or state reaches the next test. */
fun stopTunnel(service: ServiceController<VornTunnel>? = null) {
    VornTunnel.stop()
    // Destroys the service only once the phase is Disconnected and the core config is gone.
    settle { tunnelPhase == Phase.Disconnected && LibXray.config == null }
    service?.destroy()
}
