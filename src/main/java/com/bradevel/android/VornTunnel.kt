/*
 * Runs a VPN service that builds an Android tun interface and passes its file descriptor to the
 * Xray core through LibXray, with the tunnel pinned to one validated non-VPN network. A START
 * intent gets its config through the companion's pending field. onStartCommand then launches
 * runTunnel under a process-wide mutex. runTunnel restarts connect whenever the chosen underlying
 * network changes and retries with backoff. connect starts the core, routes the core's own sockets
 * around the tunnel through socketProtection and the registered dialer controller, then probes
 * HTTPS reachability in a loop. State and traffic rates are published through companion
 * StateFlows. shutdown cancels the work, waits for it to finish, stops the service and replays any
 * START that arrived in the meantime.
 */
package com.bradevel.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings

import java.io.File
import java.net.Proxy
import java.net.URL
import java.util.concurrent.CancellationException

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import libXray.DialerController
import libXray.LibXray

import org.json.JSONArray
import org.json.JSONObject

class VornTunnel : VpnService() {
    /**
     * Main.immediate keeps available, closing and work on the main thread without locking.
     * SupervisorJob stops one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the chosen underlying network, or null when no validated one exists. runTunnel
     * collects this flow, so every change restarts the connection on the new network.
     */
    private val network = MutableStateFlow<Network?>(null)
    private var work: Job? = null
    private var monitor: ConnectivityManager.NetworkCallback? = null
    private val connectivity by lazy { getSystemService(ConnectivityManager::class.java) }
    /**
     * Maps each network reported by the callback to whether it is currently validated. It is
     * mutated only from coroutines in scope.
     */
    private val available = mutableMapOf<Network, Boolean>()
    private var activeServerId = ""
    private var closing = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == STOP) {
            shutdown()
            return START_NOT_STICKY
        }
        // Taking and clearing the config means each START consumes it at most once.
        val config = pending?.also { pending = null }
        // A request is rejected when it is not START, carries no config, reaches a closing
        // instance, or lacks VPN consent (prepare returns a non-null intent).
        if (intent?.action != START || config == null || closing || prepare(this) != null) {
            // A START reaching a closing instance keeps its config for a fresh one, started once
            // this one has stopped.
            if (closing && intent?.action == START) pending = config
            if (work == null && !closing) {
                // A service launched with startForegroundService must call startForeground before
                // it stops, so a rejected START still posts a notification briefly.
                if (intent?.action == START) {
                    startForeground(NOTIFICATION, notification("Stopping"))
                }
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf(startId)
            }
            return START_NOT_STICKY
        }
        running = this
        activeServerId = config.serverId
        startForeground(NOTIFICATION, notification("Connecting"))
        publish(Phase.Connecting, config.location)
        if (monitor == null) {
            // The callback is registered once per instance. The request excludes VPN networks, so
            // the tunnel never picks itself as its underlying network.
            monitor = object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(target: Network, capabilities: NetworkCapabilities) {
                    // Callbacks arrive off the main thread, so updates are moved onto scope to
                    // keep available single-threaded.
                    scope.launch {
                        available[target] = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        updateNetwork()
                    }
                }

                override fun onLost(target: Network) {
                    scope.launch {
                        available.remove(target)
                        updateNetwork()
                    }
                }
            }.also {
                connectivity.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .build(),
                    it,
                )
            }
        }
        // The replacement job waits on the companion mutex until the old runTunnel, even one owned
        // by an earlier instance, has left its finally block.
        work?.cancel()
        work = scope.launch {
            try {
                mutex.withLock { runTunnel(config) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only UserError messages reach the user. Any other exception gets the generic
                // text.
                shutdown((error as? UserError)?.message ?: "Could not verify traffic through this server. Try reconnecting or choose another location.")
            }
        }
        return START_NOT_STICKY
    }

    /**
     * The current network is kept while it is still in the map, even if it lost validation.
     * Otherwise the system's active network wins if validated, else the first validated entry.
     * Example: Wi-Fi is lost and removed, and cellular is active and validated, so cellular is
     * chosen.
     */
    private fun updateNetwork() {
        val current = network.value
        if (current != null && available.containsKey(current)) return
        network.value = connectivity.activeNetwork?.takeIf { available[it] == true }
            ?: available.entries.firstOrNull { it.value }?.key
    }

    /**
     * collectLatest cancels the block for the previous network when a new one arrives, so
     * connect's finally stops the core before the next start. The tun descriptor outlives network
     * changes and is closed only when runTunnel ends.
     */
    private suspend fun runTunnel(config: TunnelConfig) {
        var fd: ParcelFileDescriptor? = null
        var connectedOnce = false
        try {
            network.collectLatest { underlying ->
                if (underlying == null) {
                    // With no network, the interface stays up but tells the system it has no
                    // underlying network.
                    if (fd != null) setUnderlyingNetworks(emptyArray())
                    publish(Phase.Connecting, config.location, "Waiting for an internet connection.")
                    return@collectLatest
                }
                // The interface is built only on the first usable network. A null result from
                // establish becomes a UserError.
                val tun = fd ?: Builder()
                    .setSession("Example VPN")
                    .setMtu(MTU)
                    .addAddress("10.77.0.1", 30)
                    .addRoute("0.0.0.0", 0)
                    .addAddress("fd77:766f:726e::1", 126)
                    .addRoute("::", 0)
                    .addDnsServer(DNS)
                    .setUnderlyingNetworks(arrayOf(underlying))
                    .establish()?.also { fd = it }
                    ?: throw UserError("Android could not establish the VPN interface.")
                // When the existing interface is reused, this repoints it at the new network.
                setUnderlyingNetworks(arrayOf(underlying))
                // attempt picks which resolved address to use and scales the backoff. The
                // connected callback resets it to 0.
                var attempt = 0
                while (true) {
                    publish(Phase.Connecting, config.location, if (connectedOnce) "Restoring your VPN connection." else "Verifying VPN traffic.")
                    try {
                        connect(config, underlying, tun.fd, attempt) {
                            // Haptics fire only on the first successful connection, and a haptic
                            // failure cannot break the tunnel.
                            if (!connectedOnce) runCatching(::connectionHaptic)
                            connectedOnce = true
                            attempt = 0
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // Before the first success, the third failure ends runTunnel. After it,
                        // retries go on forever. The delay is 1.5 s at attempt 1, 6 s at attempt
                        // 4, and capped at 15 s from attempt 10.
                        attempt++
                        if (!connectedOnce && attempt >= 3) throw error
                        delay((attempt * 1_500L).coerceAtMost(15_000L))
                    }
                }
            }
        } finally {
            runCatching { fd?.close() }
        }
    }

    /**
     * It returns only by throwing, because the probe loop never exits normally.
     */
    private suspend fun connect(config: TunnelConfig, underlying: Network, fd: Int, attempt: Int, connected: () -> Unit) {
        var started = false
        var statistics = false
        val metrics = File(cacheDir, "vorn-stats.sock")
        try {
            withContext(Dispatchers.IO) {
                // Resolving through the underlying network keeps this lookup out of the tunnel.
                // Example: with two addresses, attempt 3 uses index 1.
                val addresses = underlying.getAllByName(config.host)
                val address = requireNotNull(addresses[attempt % addresses.size].hostAddress)
                // Core sockets bypass the tunnel and are bound to the underlying network.
                socketProtection = { socket ->
                    protect(socket) && runCatching {
                        ParcelFileDescriptor.fromFd(socket).use { underlying.bindSocket(it.fileDescriptor) }
                    }.isSuccess
                }
                // This is set before the core starts, so finally stops a core whose runXray failed
                // partway.
                started = true
                // Reading the lazy value registers the dialer controller once per process.
                ensureDialerRegistered()
                // Removes a stale socket file so the stats inbound can listen on that path.
                metrics.delete()
                // The stats-enabled config is tried first. If it fails, any partial core is
                // stopped and the plain config is started, and a second failure propagates.
                statistics = runCatching { core("runXray", json("xrayJson" to xray(config, fd, address, metrics).toString())) }.isSuccess
                // Fall back to a configuration without the stats inbound.
                if (!statistics) {
                    runCatching { core("stopXray") }
                    core("runXray", json("xrayJson" to xray(config, fd, address, null).toString()))
                }
            }
            // coroutineScope ties the traffic sampler to the probe loop, so a thrown failure also
            // cancels sampling.
            coroutineScope {
                if (statistics) launch {
                    mutableTraffic.value = emptyList()
                    sampleTunnelTraffic(metrics) { mutableTraffic.value = it }
                }
                var failures = 0
                // Trace: a healthy probe reports connected, publishes Connected only on a phase
                // change and sleeps 30 s. The first failure retries after 2.5 s silently, the
                // second shows "Checking" and the third in a row throws. Any healthy probe resets
                // the count.
                var healthy = withContext(Dispatchers.IO) { probe() }
                while (true) {
                    if (healthy) {
                        connected()
                        if (state.value.phase != Phase.Connected) publish(Phase.Connected, config.location)
                        failures = 0
                        delay(30_000)
                    } else {
                        failures++
                        if (failures >= 3) throw UserError("VPN traffic verification failed.")
                        if (failures == 2) publish(Phase.Connecting, config.location, "Checking your VPN connection.")
                        delay(2_500)
                    }
                    healthy = withContext(Dispatchers.IO) { probe() }
                }
            }
        } finally {
            // NonCancellable lets cleanup finish even when collectLatest or shutdown cancels this
            // coroutine.
            withContext(NonCancellable + Dispatchers.IO) {
                if (started) runCatching { core("stopXray") }
                metrics.delete()
                // A null value tells observers that no traffic statistics are available.
                mutableTraffic.value = null
                socketProtection = null
            }
        }
    }

    private fun connectionHaptic() {
        // Respects the system haptic setting, treating a missing value as enabled.
        if (Settings.System.getInt(contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 0) return
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION") getSystemService(Vibrator::class.java)
        } ?: return
        if (!vibrator.hasVibrator()) return
        val effect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
        } else {
            VibrationEffect.createOneShot(28, VibrationEffect.DEFAULT_AMPLITUDE)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            vibrator.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_TOUCH))
        } else {
            @Suppress("DEPRECATION") vibrator.vibrate(
                effect,
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build(),
            )
        }
    }

    private fun ensureDialerRegistered() = registered

    /**
     * Copies the outbound through its string form so the stored config is untouched. It then
     * replaces the first vnext address with the resolved IP, so settings.vnext[0] must exist.
     */
    private fun xray(config: TunnelConfig, fd: Int, address: String, metrics: File?) = JSONObject(config.outbound.toString()).also {
        it.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).put("address", address)
    }.let { server ->
        val resolver = json(
            "tag" to "resolver",
            "protocol" to "dns",
            "settings" to json(
                "rewriteNetwork" to "tcp",
                "rules" to JSONArray()
                    .put(json("qType" to "1,28", "action" to "hijack"))
                    .put(json("action" to "direct")),
            ),
        )
        // Only tun traffic to the DNS address on port 53 goes to the resolver. Everything else
        // uses the first outbound, which is the server.
        json(
            "log" to json("access" to "none", "error" to "none", "loglevel" to "none"),
            "env" to json("xray.tun.fd" to fd.toString()),
            "dns" to json("servers" to JSONArray().put("https://1.1.1.1/dns-query")),
            "routing" to json(
                "rules" to JSONArray().put(
                    json(
                        "type" to "field",
                        "inboundTag" to JSONArray().put("tun"),
                        "ip" to JSONArray().put(DNS),
                        "port" to "53",
                        "outboundTag" to "resolver",
                    ),
                ),
            ),
            "inbounds" to JSONArray().put(
                json("tag" to "tun", "protocol" to "tun", "settings" to json("name" to "vorn", "mtu" to MTU)),
            ),
            "outbounds" to JSONArray().put(server).put(resolver),
        ).also { generated ->
            if (metrics != null) {
                // Enables inbound counters and exposes them through a dokodemo-door inbound
                // listening on the socket file, routed to the metrics endpoint.
                generated.put("stats", JSONObject())
                generated.put("policy", json("system" to json("statsInboundUplink" to true, "statsInboundDownlink" to true)))
                generated.put("metrics", json("tag" to "local-metrics"))
                generated.getJSONArray("inbounds").put(
                    json(
                        "tag" to "local-stats",
                        "listen" to metrics.absolutePath,
                        "protocol" to "dokodemo-door",
                        "settings" to json("address" to "127.0.0.1", "port" to 80, "network" to "tcp"),
                    ),
                )
                generated.getJSONObject("routing").getJSONArray("rules").put(
                    json("type" to "field", "inboundTag" to JSONArray().put("local-stats"), "outboundTag" to "local-metrics"),
                )
            }
        }
    }

    /**
     * Wraps the call in an apiVersion 3 request. check throws IllegalStateException when success
     * is false or absent, and callers treat that as failure.
     */
    private fun core(method: String, payload: JSONObject = JSONObject()) {
        val response = JSONObject(LibXray.invoke(json("apiVersion" to 3, "method" to method, "payload" to payload).toString()))
        check(response.optBoolean("success"))
    }

    /**
     * Traffic counts as healthy only when the default network is the VPN and either endpoint
     * returns 200. The second URL is tried only if the first fails.
     */
    private fun probe(): Boolean {
        val target = connectivity.activeNetwork ?: return false
        val capabilities = connectivity.getNetworkCapabilities(target)
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true &&
            (
                probe(target, "https://api.vpn-service.example/health") ||
                    probe(target, "https://www.cloudflare.com/cdn-cgi/trace")
                )
    }

    /**
     * Redirects are not followed, so a 3xx counts as unhealthy. Any exception also yields false.
     */
    private fun probe(target: Network, value: String) = runCatching {
        val connection = target.openConnection(URL(value), Proxy.NO_PROXY) as HttpsURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 3_500
            connection.readTimeout = 3_500
            connection.setRequestProperty("Connection", "close")
            connection.responseCode == 200
        } finally {
            connection.disconnect()
        }
    }.getOrDefault(false)

    private fun notification(text: String): Notification {
        // The channel is created on every call, which has no effect once the channel exists.
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL, "VPN status", NotificationManager.IMPORTANCE_LOW))
        // Distinct request codes keep the stop and open pending intents separate.
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, VornTunnel::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val open = PendingIntent.getActivity(
            this,
            2,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL)
            .setContentTitle("Example VPN")
            .setContentText(text)
            .setSmallIcon(R.drawable.windows_mark)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Disconnect", stop).build())
            .build()
    }

    /**
     * State is always published. The notification is skipped on Android 13 and later when
     * notification permission is missing.
     */
    private fun publish(phase: Phase, location: String = "", message: String = "") {
        mutableState.value = TunnelState(phase, location, message, serverId = activeServerId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION, notification(phase.name))
    }

    private fun shutdown(error: String = "") {
        // Shutdown runs at most once per instance, and the flag also hands later START requests on
        // to a fresh instance.
        if (closing) return
        closing = true
        pending = null
        publish(Phase.Disconnecting)
        // Waiting for the old job ensures the core is stopped and the descriptor closed before
        // state is reset and the service stops.
        val active = work
        active?.cancel()
        scope.launch {
            active?.join()
            if (error.isBlank()) mutableState.value = TunnelState() else failed(error)
            // The identity check prevents this instance from clearing a newer instance's
            // registration.
            if (running === this@VornTunnel) running = null
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            // Replays a START that reached this instance while it was closing, so a fresh instance
            // picks up the config.
            pending?.let { start(this@VornTunnel, it) }
        }
    }

    override fun onRevoke() {
        // shutdown is routed through scope so it runs on the main thread with the other state
        // changes.
        scope.launch { shutdown("Android revoked VPN permission.") }
    }

    override fun onDestroy() {
        monitor?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
        scope.cancel()
        // Only the registered instance resets state, so an old instance being destroyed leaves a
        // newer one's state alone.
        if (running === this) {
            running = null
            mutableState.value = TunnelState()
        }
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "vpn"
        private const val NOTIFICATION = 1
        private const val START = "com.bradevel.android.START"
        private const val STOP = "com.bradevel.android.STOP"
        private const val DNS = "1.1.1.1"
        private const val MTU = 1280
        /**
         * Hands the config from start to onStartCommand, since the intent itself carries only the
         * action.
         */
        private var pending: TunnelConfig? = null
        private var running: VornTunnel? = null
        /**
         * Shared across instances so that only one runTunnel holds the tun interface and the core
         * at a time.
         */
        private val mutex = Mutex()
        private val mutableState = MutableStateFlow(TunnelState())
        internal val state: StateFlow<TunnelState> = mutableState.asStateFlow()
        private val mutableTraffic = MutableStateFlow<List<TrafficRate>?>(null)
        internal val traffic: StateFlow<List<TrafficRate>?> = mutableTraffic.asStateFlow()
        /**
         * Volatile because the core's dialer threads read it while connect sets and clears it.
         */
        @Volatile private var socketProtection: ((Int) -> Boolean)? = null
        /**
         * Returns false when no connect call has installed protection.
         */
        private val controller = DialerController { socket -> socketProtection?.invoke(socket.toInt()) == true }
        private val registered by lazy { LibXray.registerDialerController(controller) }

        internal fun preparing(location: String, serverId: String) {
            mutableState.value = TunnelState(Phase.Preparing, location, serverId = serverId)
        }

        internal fun failed(message: String) {
            mutableState.value = TunnelState(Phase.Error, message = message)
        }

        /**
         * pending is cleared if the service cannot be started, so a stale config is not consumed
         * later.
         */
        internal fun start(context: Context, config: TunnelConfig) {
            pending = config
            try {
                context.startForegroundService(Intent(context, VornTunnel::class.java).setAction(START))
            } catch (error: Exception) {
                pending = null
                throw error
            }
        }

        /**
         * With no running instance, this only resets the published state.
         */
        internal fun stop() {
            pending = null
            running?.shutdown() ?: run { mutableState.value = TunnelState() }
        }
    }
}
