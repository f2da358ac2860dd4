// Stand-in for the Xray core's mobile binding (libXray), a native engine that no registry serves.
// It answers the JSON calls VornTunnel makes, checking the generated config, and keeps the dialer
// controller; it moves no traffic. Its stats inbound answers /debug/vars with zero counters.
package libXray

import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import org.json.JSONObject

fun interface DialerController {
    fun protectFd(socket: Long): Boolean
}

object LibXray {
    @Volatile var controller: DialerController? = null
        private set
    @Volatile var config: JSONObject? = null
        private set
    private var metrics: ServerSocketChannel? = null

    @JvmStatic
    fun registerDialerController(controller: DialerController) {
        // The controller is only stored; nothing here calls protectFd, whereas the real core
        // passes it the sockets it opens.
        this.controller = controller
    }

    @JvmStatic
    @Synchronized
    fun invoke(request: String): String = runCatching {
        val call = JSONObject(request)
        when (call.getString("method")) {
            "runXray" -> {
                check(config == null) { "Xray is already running." }
                val xray = JSONObject(call.getJSONObject("payload").getString("xrayJson"))
                val proxy = xray.getJSONArray("outbounds").getJSONObject(0)
                val server = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
                check(proxy.getString("protocol") == "vless" && server.getInt("port") in 1..65535)
                check(server.getJSONArray("users").getJSONObject(0).getString("id").isNotBlank())
                check(server.getString("address").isNotBlank())
                val inbounds = xray.getJSONArray("inbounds")
                for (index in 0 until inbounds.length()) {
                    val listen = inbounds.getJSONObject(index).optString("listen")
                    if (listen.startsWith("/")) metrics = serveMetrics(File(listen))
                }
                config = xray
            }
            "stopXray" -> {
                metrics?.close()
                metrics = null
                config = null
            }
            else -> error("Unknown method.")
        }
        JSONObject().put("success", true)
    }.getOrElse { JSONObject().put("success", false).put("error", it.message.orEmpty()) }.toString()

    private fun serveMetrics(path: File): ServerSocketChannel {
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path.toPath()))
        Thread {
            while (server.isOpen) runCatching {
                server.accept().use { client ->
                    val head = StringBuilder()
                    val buffer = ByteBuffer.allocate(1024)
                    // The request head is read but not parsed, so every path gets the same
                    // zero-counter reply, unlike Xray's metrics server, which serves only its
                    // registered paths.
                    while (!head.endsWith("\r\n\r\n") && client.read(buffer.clear()) > 0) head.append(String(buffer.array(), 0, buffer.position()))
                    val body = """{"stats":{"inbound":{"tun":{"uplink":0,"downlink":0}}}}"""
                    client.write(ByteBuffer.wrap("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${body.length}\r\n\r\n$body".toByteArray()))
                }
            }
        }.apply { isDaemon = true }.start()
        return server
    }
}
