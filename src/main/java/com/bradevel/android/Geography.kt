/*
 * Builds map locations for servers and for the device's own connection. local reads a server's
 * JSON fields and fills gaps from regex aliases loaded from a bundled TSV asset. serverLocation
 * completes a location missing its code or point by resolving the endpoint host and querying
 * ipwho.is, caching each response in SharedPreferences under the host. connectionLocation runs the
 * same query over the active network. Network work runs on the IO dispatcher, and a failure yields
 * null or the unchanged local location.
 */
package com.bradevel.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.InetAddress
import java.net.Proxy
import java.net.URL
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class Geography(private val context: Context) {
    private val cache = context.getSharedPreferences("server_geography", Context.MODE_PRIVATE)
    private val countries = Locale.getISOCountries().toSet()
    private val countryNames = countries.associateBy { Locale("", it).getDisplayCountry(Locale.ENGLISH).lowercase() }
    private val aliases = context.assets.open("location-aliases.tsv").bufferedReader().use { it.readLines().map {
        // The first column becomes a case-insensitive pattern that must sit between non-letters or
        // string ends; columns two to four give code, country and city, and the last column and
        // the fifth form the point.
        val v = it.split('\t'); Regex("(?:^|[^\\p{L}])(?:${v[0]})(?:$|[^\\p{L}])", RegexOption.IGNORE_CASE) to MapLocation(v[1], v[2], v[3], MapPoint(it.substringAfterLast('\t').toDouble(), v[4].toDouble()))
    } }

    fun local(server: JSONObject): MapLocation {
        val geo = server.optJSONObject("geoLocation")
        val country = value(geo, "country").ifBlank { value(server, "country") }
        val rawCode = value(geo, "countryCode").ifBlank { value(server, "countryCode") }
        var code = countryCode(rawCode)
        // If the raw code is not a known ISO code, try the country field as a code, then as an
        // English name, e.g. "Germany" gives "DE".
        if (code.isBlank()) code = countryCode(country).ifBlank { countryNames[country.lowercase()] ?: "" }
        val city = value(geo, "city").ifBlank { value(server, "city") }
        // Takes the first alias matching city, then server name, country or code; when a code is
        // known, the alias must have the same code.
        val fallback = sequenceOf(city, value(server, "name"), country, code).filter { it.isNotBlank() }.firstNotNullOfOrNull { label -> aliases.firstOrNull { (code.isBlank() || code == it.second.code) && it.first.containsMatchIn(label) }?.second }
        code = code.ifBlank { fallback?.code ?: "" }
        // A point from geo that fails the range check falls through to the server's own fields,
        // then to the alias point.
        return MapLocation(code, code.takeIf { it.isNotBlank() }?.let { Locale("", it).getDisplayCountry(Locale.ENGLISH) }.orEmpty().ifBlank { country }, city.ifBlank { fallback?.city.orEmpty() }, geo?.let { point(it) } ?: point(server) ?: fallback?.point)
    }

    suspend fun serverLocation(server: JSONObject, local: MapLocation): MapLocation = withContext(Dispatchers.IO) {
        // A complete location needs no network lookup.
        if (local.code.isNotBlank() && local.point != null) return@withContext local
        // Drops the port after the last colon; a value with no colon becomes blank and returns
        // local.
        val endpoint = value(server, "endpoint").substringBeforeLast(':', "").trim()
        if (endpoint.isBlank()) return@withContext local
        // An entry counts only if checkedAt is under 30 days old; a negative age also fails the
        // range.
        val cached = runCatching { JSONObject(cache.getString(endpoint, null).orEmpty()) }.getOrNull()?.takeIf { System.currentTimeMillis() - it.optLong("checkedAt") in 0 until SERVER_CACHE_MS }
        val found = if (cached != null) decode(cached) else runCatching {
            // Only public addresses; the first-byte check skips unique local (fc00::/7) ranges
            val address = InetAddress.getAllByName(endpoint).firstOrNull { !it.isAnyLocalAddress && !it.isLoopbackAddress && !it.isLinkLocalAddress && !it.isSiteLocalAddress && !it.isMulticastAddress && (it.address.first().toInt() and 0xfe) != 252 } ?: return@runCatching null
            val data = lookup("${requireNotNull(address.hostAddress)}?")
            decode(data)?.also { data.put("checkedAt", System.currentTimeMillis()); cache.edit().putString(endpoint, data.toString()).apply() }
        }.getOrNull()
        // A lookup that contradicts an already known code is ignored.
        if (found == null || local.code.isNotBlank() && local.code != found.code) return@withContext local
        // Local fields win; the lookup only fills blanks.
        return@withContext MapLocation(local.code.ifBlank { found.code }, local.country.ifBlank { found.country }, local.city.ifBlank { found.city }, local.point ?: found.point)
    }

    suspend fun connectionLocation(vpn: Boolean): MapLocation? = withContext(Dispatchers.IO) { runCatching {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork ?: return@runCatching null
        val capabilities = manager.getNetworkCapabilities(network) ?: return@runCatching null
        // Proceeds only when the network's VPN state matches the requested one.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) != vpn) return@runCatching null
        val data = lookup("?", true) { network.openConnection(it, Proxy.NO_PROXY) as HttpsURLConnection }
        // Keeps the ip only if it looks like an IPv4 or IPv6 text form.
        val ip = value(data, "ip").takeIf { it.matches(Regex("[0-9a-fA-F:.]{3,45}")) }.orEmpty()
        // Discard the result if the active network changed during the lookup
        if (manager.activeNetwork != network) return@runCatching null
        decode(data)?.copy(publicIp = ip)
    }.getOrNull() }

    /**
     * "UK" maps to "GB"; any code not in the ISO list becomes empty.
     */
    private fun countryCode(code: String): String = code.uppercase().let { if (it == "UK") "GB" else it }.takeIf { it in countries }.orEmpty()

    private fun decode(data: JSONObject): MapLocation? {
        if (!data.optBoolean("success")) return null
        return MapLocation(countryCode(value(data, "country_code")), value(data, "country"), value(data, "city"), point(data))
    }

    private fun point(data: JSONObject): MapPoint? {
        val lat = data.optDouble("latitude"); val lon = data.optDouble("longitude")
        // optDouble gives NaN for a missing key, and NaN fails both ranges, so the result is null.
        return MapPoint(lat, lon).takeIf { lat in -90.0..90.0 && lon in -180.0..180.0 }
    }

    private fun lookup(path: String, current: Boolean = false, open: (URL) -> HttpsURLConnection = { it.openConnection(Proxy.NO_PROXY) as HttpsURLConnection }): JSONObject {
        val fields = "success,country,country_code,city,latitude,longitude" + if (current) ",ip" else ""
        val connection = open(URL("https://ipwho.is/$path" + "fields=$fields"))
        return try {
            connection.connectTimeout = 4000; connection.readTimeout = 4000; connection.instanceFollowRedirects = false
            // With redirects off, a 3xx also throws here; callers catch it through runCatching.
            if (connection.responseCode != 200) error("Check failed.")
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally { connection.disconnect() }
    }

    /**
     * 30 days in milliseconds, 2,592,000,000.
     */
    private companion object { private const val SERVER_CACHE_MS = 30L * 24 * 60 * 60 * 1000 }
}
