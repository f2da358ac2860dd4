/*
 * Polls the tunnel's metrics over a filesystem local socket once a second and turns successive
 * byte counters into per-second download and upload rates. sampleTunnelTraffic keeps the previous
 * counter and a rolling list of rates. readTunnelCounter sends a raw HTTP request and parses the
 * status, headers and a chunked or sized body through httpLine and readFrom. It then takes the tun
 * inbound counters from the JSON.
 */
package com.bradevel.android

import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.SystemClock
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal const val TRAFFIC_WINDOW_SECONDS = 60

internal suspend fun sampleTunnelTraffic(
    socket: File,
    publish: (List<TrafficRate>?) -> Unit,
) {
    var previous: TrafficCounter? = null
    var rates = emptyList<TrafficRate>()
    while (true) {
        val current = withContext(Dispatchers.IO) {
            runCatching { readTunnelCounter(socket) }.getOrNull()
        }
        // The window resets when there is no baseline, the clock did not advance or a counter went
        // down. For example, 1,000 to 3,000 bytes received over 2,000 ms gives 1,000 bytes per
        // second.
        if (current == null || previous == null || current.time <= previous.time ||
            current.received < previous.received || current.sent < previous.sent
        ) rates = emptyList()
        else {
            val seconds = (current.time - previous.time) / 1000.0
            // Keeping the last 59 entries before appending caps the list at 60.
            rates = rates.takeLast(TRAFFIC_WINDOW_SECONDS - 1) +
                TrafficRate(
                    (current.received - previous.received) / seconds,
                    (current.sent - previous.sent) / seconds,
                )
        }
        // Null signals a failed read, while an empty list means a good read with no rate yet.
        publish(rates.takeIf { current != null })
        previous = current
        delay(1_000)
    }
}

// Reads the inbound byte counters from the tunnel's metrics endpoint over its local socket.
private fun readTunnelCounter(socket: File): TrafficCounter =
    LocalSocket().use { client ->
        client.connect(LocalSocketAddress(socket.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))
        client.soTimeout = 800
        client.outputStream.write(
            "GET /debug/vars HTTP/1.1\r\nHost: localhost\r\n\r\n".toByteArray()
        )
        val stream = client.inputStream.buffered()
        // The second word of the status line must be 200, else IllegalStateException is thrown.
        check(httpLine(stream).split(' ').getOrNull(1) == "200")

        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = httpLine(stream)
            if (line.isEmpty()) break
            headers[line.substringBefore(':').lowercase()] = line.substringAfter(':').trim()
        }

        val body = ByteArrayOutputStream()
        if (headers["transfer-encoding"]?.equals("chunked", ignoreCase = true) == true) {
            while (true) {
                // Each chunk starts with a hex size line, and any extensions after ';' are
                // ignored. Size 0 ends the body without reading trailers.
                val size = httpLine(stream).substringBefore(';').trim().toInt(16)
                if (size == 0) break
                body.readFrom(stream, size)
                check(httpLine(stream).isEmpty())
            }
        } else body.readFrom(stream, checkNotNull(headers["content-length"]).toInt())

        val inbound = JSONObject(body.toByteArray().decodeToString())
            .getJSONObject("stats")
            .getJSONObject("inbound")
            .getJSONObject("tun")
        TrafficCounter(
            inbound.getLong("downlink"),
            inbound.getLong("uplink"),
            SystemClock.elapsedRealtime(),
        )
    }

private fun httpLine(stream: BufferedInputStream): String {
    val line = StringBuilder()
    // Lines are capped at 2,048 characters, and both end of stream and an overlong line throw.
    while (line.length < 2_048) {
        val next = stream.read()
        check(next >= 0)
        when (next) {
            '\n'.code -> return line.toString().trimEnd('\r')
            else -> line.append(next.toChar())
        }
    }
    error("Invalid metrics header")
}

private const val METRICS_LIMIT = 256 * 1_024

private fun ByteArrayOutputStream.readFrom(stream: BufferedInputStream, count: Int) {
    var remaining = count
    // Because size() counts bytes already buffered, the whole body stays within 256 KiB across all
    // chunks.
    check(remaining >= 0 && remaining <= METRICS_LIMIT - size())
    val buffer = ByteArray(minOf(8_192, remaining))
    while (remaining > 0) {
        val read = stream.read(buffer, 0, minOf(remaining, buffer.size))
        check(read > 0)
        write(buffer, 0, read)
        remaining -= read
    }
}
