/*
 * Turns a server description into a VLESS outbound over TCP with REALITY security, kept alongside
 * the display location, the parsed host and the server id. The companion factory checks the
 * description, splits the endpoint, then nests the REALITY, user and server objects into a single
 * outbound object.
 */
package com.bradevel.android

import org.json.JSONArray
import org.json.JSONObject

class TunnelConfig(
    val location: String,
    val host: String,
    val outbound: JSONObject,
    val serverId: String,
) {
    companion object {
        fun from(location: String, data: JSONObject, serverId: String = ""): TunnelConfig {
            // Any other protocol, transport or security fails with IllegalArgumentException before
            // any other field is read.
            require(
                data.value("protocol") == "vless" &&
                    data.value("transport") == "tcp" &&
                    data.value("security") == "reality"
            )
            val endpoint = data.getString("endpoint")
            // Splitting at the last colon keeps colons inside the host: "a:b:443" gives host "a:b"
            // and port 443, while a non-numeric port throws NumberFormatException.
            val host = endpoint.substringBeforeLast(':')
            val port = endpoint.substringAfterLast(':').toInt()
            require(host.isNotBlank() && port in 1..65535)

            val reality = json(
                "serverName" to data.getString("serverName"),
                "fingerprint" to data.value("fingerprint").ifBlank { "chrome" },
                "publicKey" to data.getString("realityPublicKey"),
                "shortId" to data.getString("shortId"),
            )
            val user = json(
                "id" to data.getString("uuid"),
                "encryption" to "none",
                "flow" to data.value("flow"),
            )
            val server = json(
                "address" to host,
                "port" to port,
                "users" to JSONArray().put(user),
            )
            val outbound = json(
                "tag" to "proxy",
                "protocol" to "vless",
                "settings" to json(
                    "vnext" to JSONArray().put(server)
                ),
                "streamSettings" to json(
                    "network" to "tcp",
                    "security" to "reality",
                    "realitySettings" to reality,
                ),
            )

            return TunnelConfig(location, host, outbound, serverId)
        }
    }
}
