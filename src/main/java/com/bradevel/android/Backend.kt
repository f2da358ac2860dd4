/*
 * Talks JSON over HTTPS to the API, keeping a token session both in memory and in the vault, and
 * turns failures into messages for the user. Login and restore install a session. get, post,
 * delete and list go through authorized, which sends the access token and, on a 401, refreshes it
 * under refreshLock and retries once. Login, restore, clear and the refresh step all hold
 * refreshLock, so they never interleave. request opens each connection, throws ApiError for
 * replies outside 2xx and parses any body with JSONTokener.
 */
package com.bradevel.android

import android.content.Context
import android.os.Build
import android.util.Base64
import java.io.IOException
import java.net.URL
import java.security.SecureRandom
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Builds an object from pairs, e.g. json("a" to 1) gives {"a":1}.
 */
fun json(vararg fields: Pair<String, Any?>): JSONObject = JSONObject(mapOf(*fields))

// Missing receiver or JSON null both read as an empty string.
fun JSONObject?.value(key: String): String {
    return if (this == null || isNull(key)) "" else optString(key)
}

/**
 * The extension and this function would both compile to value(JSONObject, String), so JvmName
 * gives this one its own JVM name.
 */
@JvmName("valueIn")
fun value(data: JSONObject?, key: String): String = data.value(key)

/**
 * For ApiError the code is checked before the status, so DEVICE_LIMIT_REACHED wins even on a 403,
 * and statuses such as 400 or 404 get the generic message.
 */
fun Exception.friendly(): String = when (this) {
    is UserError -> message ?: ""
    is ApiError -> when {
        code == "DEVICE_LIMIT_REACHED" -> "Device limit reached. Remove a registered device to connect."
        status == 401 -> "Your session or credentials are invalid."
        status == 403 -> "Your account does not have access to this action."
        status == 429 -> "Too many requests. Try again in a minute."
        status >= 500 -> "Example Connect is temporarily unavailable."
        status == 409 -> "This action conflicts with your current account or subscription."
        else -> "Example Connect could not accept this request. Check the details and try again."
    }
    is IOException -> "Could not reach Example Connect. Check your internet connection and try again."
    else -> "Something went wrong. Please try again."
}

class Backend(private val context: Context) {
    /**
     * A session and every session refreshed from it share one lineage object; login and restore
     * create a new one, which lets authorized tell its own refreshed session from a replacement.
     */
    private class Session(
        val access: String,
        val refresh: String,
        val device: String,
        val lineage: Any = Any(),
    )

    val vault = Vault(context)
    private val refreshLock = Mutex()

    /**
     * Volatile because authorized and currentDeviceId read it without holding the lock.
     */
    @Volatile
    private var session: Session? = null
    val currentDeviceId: String?
        get() = session?.device

    /**
     * On refresh, the device id and lineage carry over and only the tokens come from data. On
     * login, data must hold deviceId or getString throws. The vault is written before the session
     * is set in memory.
     */
    private fun install(data: JSONObject, current: Session? = null) {
        val device = current?.device ?: data.getString("deviceId")
        val next = Session(
            access = data.getString("accessToken"),
            refresh = data.getString("refreshToken"),
            device = device,
            lineage = current?.lineage ?: Any(),
        )
        vault.write("account.session", json(
            "accessToken" to next.access,
            "refreshToken" to next.refresh,
            "deviceId" to device,
        ))
        session = next
    }

    suspend fun restore(): Boolean = withContext(Dispatchers.IO) {
        refreshLock.withLock {
            // With nothing stored, this returns false and leaves session unchanged; a stored
            // record that lacks a key throws.
            val old = vault.read("account.session") ?: return@withLock false
            session = Session(
                access = old.getString("accessToken"),
                refresh = old.getString("refreshToken"),
                device = old.getString("deviceId"),
            )
            true
        }
    }

    suspend fun login(email: String, password: String) = withContext(Dispatchers.IO) {
        refreshLock.withLock {
            // The installation id and the random 32-byte token are made once and stored, so later
            // logins reuse them; the fields below are added after that write.
            val installation = vault.read("installation") ?: json(
                "installationId" to UUID.randomUUID().toString(),
                "deviceToken" to Base64.encodeToString(
                    ByteArray(32).also { SecureRandom().nextBytes(it) },
                    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
                ),
            ).also { vault.write("installation", it) }
            installation.put("name", "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(80).ifBlank { "Android" })
            installation.put("platform", "android")
            // A smallest width of 600dp counts as a tablet and 599dp as a phone.
            installation.put("kind", if (context.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone")
            installation.put("appVersion", BuildConfig.VERSION_NAME)
            // A reply that is empty or not an object fails this cast and throws.
            install(request("/auth/login", "POST", json(
                "email" to email,
                "password" to password,
                "device" to installation,
            )) as JSONObject)
        }
    }

    /**
     * Holding the lock means a refresh still in flight cannot reinstall a session after this
     * clears it.
     */
    suspend fun clear() = withContext(Dispatchers.IO) {
        refreshLock.withLock {
            session = null
            vault.clearAccount()
        }
    }

    /**
     * Sends no token and never refreshes, for endpoints that need no session.
     */
    suspend fun publicPost(path: String, body: JSONObject): Any? = withContext(Dispatchers.IO) {
        request(path, "POST", body)
    }

    suspend fun get(path: String): JSONObject? = authorized(path, "GET", null) as? JSONObject

    suspend fun post(path: String, body: JSONObject = JSONObject()): JSONObject =
        authorized(path, "POST", body) as? JSONObject ?: JSONObject()

    suspend fun delete(path: String) {
        authorized(path, "DELETE", null)
    }

    /**
     * Fetches pages of 100 until a page is empty or the total is reached, so a total of 250 stops
     * after page 3. An empty body makes requireNotNull throw IllegalArgumentException.
     */
    suspend fun list(path: String): List<JSONObject> {
        val result = mutableListOf<JSONObject>()
        for (page in 1..100_000) {
            val response = requireNotNull(get("$path?page=$page&limit=100"))
            val items = response.getJSONArray("items")
            for (index in 0 until items.length()) result += items.getJSONObject(index)
            if (items.length() == 0 || result.size >= response.getInt("total")) break
        }
        return result
    }

    private suspend fun authorized(path: String, method: String, body: JSONObject?): Any? =
        withContext(Dispatchers.IO) {
            // With no session, this fails as a 401 without sending anything.
            val old = session ?: throw ApiError(401, "")
            val failure = try {
                return@withContext request(path, method, body, old.access)
            } catch (error: ApiError) {
                if (error.status != 401) throw error
                error
            }
            val active = refreshLock.withLock {
                val current = session
                // If a login, restore or clear replaced the session meanwhile, the original 401 is
                // rethrown instead of a retry.
                if (current?.lineage !== old.lineage) throw failure
                // Only the first caller to take the lock refreshes. Callers waiting with the same
                // stale session find a newer session of the same lineage and just retry with it.
                if (session === old) {
                    try {
                        install(request("/auth/refresh", "POST", json("token" to old.refresh)) as JSONObject, old)
                    } catch (error: ApiError) {
                        // A 401 from refresh drops both the session and the stored account; other
                        // errors leave them in place.
                        if (error.status == 401) {
                            session = null
                            vault.clearAccount()
                        }
                        throw error
                    }
                }
                session ?: throw failure
            }
            // Retries once, so a second 401 reaches the caller.
            request(path, method, body, active.access)
        }

    private fun request(path: String, method: String, body: JSONObject?, token: String? = null): Any? {
        // Each call opens its own connection with redirects off, a 10 s connect timeout and a 15 s
        // read timeout.
        val connection = URL(API + path).openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = method
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Accept", "application/json")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                val raw = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // Takes error.code first, then a top-level code; an empty or unparsable body gives
                // an empty code.
                val code = runCatching {
                    val payload = JSONObject(raw)
                    value(payload.optJSONObject("error"), "code").ifBlank { value(payload, "code") }
                }.getOrDefault("")
                throw ApiError(status, code)
            }
            val raw = connection.inputStream.bufferedReader().use { it.readText() }
            // A blank body gives null; otherwise the result is a JSONObject, a JSONArray or a
            // plain value.
            return if (raw.isBlank()) null else JSONTokener(raw).nextValue()
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val API = BuildConfig.API_URL
    }
}
