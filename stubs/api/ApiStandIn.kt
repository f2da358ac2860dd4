// Stand-in for the app's HTTPS API server, the IP-location service (ipwho.is) and the tunnel
// health probes, used by the tests and the start command. State lives in memory only.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ApiStandIn(private val port: Int = 443) {
    private class ApiError(val status: Int, val code: String, message: String) : Exception(message)
    private class Reply(val status: Int, val body: String?, val type: String = "application/json")

    private class Account(val id: String, val email: String, var salt: ByteArray, var hash: ByteArray, var verified: Boolean) {
        val createdAt: Instant = Instant.now()
        val devices = mutableListOf<Device>()
        val invoices = mutableListOf<Invoice>()
        var sub: Subscription? = null
    }
    private class Device(val id: String, val installationId: String, var deviceToken: String) {
        var name = ""; var platform = "android"; var kind = "phone"; var appVersion = ""
        val createdAt: Instant = Instant.now(); var lastSeenAt: Instant = createdAt
    }
    private class Session(val account: Account, val device: Device)
    private class Subscription(val id: String, val planId: String, val endsAt: Instant, var cancel: Boolean, val stripeId: String)
    private class Invoice(val id: String, val account: Account, val plan: JSONObject) {
        var status = "open"; val createdAt: Instant = Instant.now()
    }
    private class Profile(val id: String, val account: Account, val name: String, val serverId: String, val deviceId: String, val requestKey: String) {
        val createdAt: Instant = Instant.now(); val uuid = UUID.randomUUID().toString(); var gets = 0; var deleted = false
    }
    private class OneTime(val email: String, val kind: String)

    private val random = SecureRandom()
    private val data = JSONObject(File(System.getProperty("standin.data", "stubs/api/data.json")).readText())
    private val servers = objects(data.getJSONArray("servers"))
    private val plans = objects(data.getJSONArray("plans"))
    private val geoip = objects(data.getJSONArray("geoip"))
    private val realityKeys = servers.associate { it.getString("_id") to b64(32) }

    private val accounts = HashMap<String, Account>()
    private val oneTime = HashMap<String, OneTime>()
    private val lastToken = HashMap<String, String>()
    private val sessions = mutableListOf<Session>()
    private val byAccess = HashMap<String, Session>()
    private val byRefresh = HashMap<String, Session>()
    private val profiles = LinkedHashMap<String, Profile>()
    private val lock = Any()

    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    fun start(): ApiStandIn {
        if (server != null) return this
        val pass = System.getProperty("standin.password", "standin").toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("standin.keystore", "target/standin/server.p12")).use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        val s = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.executor = pool
        s.createContext("/") { handle(it) }
        s.start()
        server = s; executor = pool
        log("listening on https://127.0.0.1:$port")
        return this
    }

    fun stop() {
        server?.stop(0); executor?.shutdownNow()
        server = null; executor = null
    }

    fun addAccount(email: String, password: String, verified: Boolean = true) = synchronized(lock) {
        val salt = bytes(16)
        accounts[norm(email)] = Account(hex(12), norm(email), salt, hash(password, salt), verified)
    }

    fun addDevice(email: String, name: String) = synchronized(lock) {
        val acc = accounts[norm(email)] ?: error("no account $email")
        acc.devices += Device(hex(12), UUID.randomUUID().toString(), b64(16)).also { it.name = name }
    }

    fun token(email: String, kind: String): String? = synchronized(lock) { lastToken["$kind:${norm(email)}"] }

    fun markPaid(invoiceId: String) = synchronized(lock) {
        val inv = accounts.values.flatMap { it.invoices }.firstOrNull { it.id == invoiceId } ?: error("no invoice $invoiceId")
        inv.status = "paid"
        val ends = Instant.now().plus(inv.plan.getLong("days"), ChronoUnit.DAYS)
        inv.account.sub = Subscription(hex(12), inv.plan.getString("_id"), ends, false, "sub_" + hex(8))
        log("invoice $invoiceId paid; subscription until ${iso(ends)} for ${inv.account.email}")
    }

    fun expireAccessTokens() = synchronized(lock) { byAccess.clear() }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val raw = ex.requestBody.readBytes().decodeToString()
            val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
            val path = ex.requestURI.rawPath.trimEnd('/').ifEmpty { "/" }
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val remote = ex.remoteAddress.address.hostAddress
            when (host) {
                "ipwho.is" -> geo(if (path == "/") remote else path.removePrefix("/"), query["fields"])
                "api.vpn-service.example" ->
                    if (path == "/health") json(200, JSONObject().put("ok", true)) else fail(404, "NOT_FOUND", "no such path")
                "www.cloudflare.com" -> if (path == "/cdn-cgi/trace") {
                    val loc = lookup(remote)?.optString("country_code") ?: "XX"
                    // Only fl, h, ip, ts, visit_scheme and loc are written, with fl fixed at 0;
                    // Cloudflare's real trace also has lines such as colo, http, tls and uag.
                    Reply(200, "fl=0\nh=www.cloudflare.com\nip=$remote\nts=${Instant.now().epochSecond}\nvisit_scheme=https\nloc=$loc\n", "text/plain")
                } else fail(404, "NOT_FOUND", "no such path")
                else -> synchronized(lock) { api(ex.requestMethod.uppercase(), path, query, raw, ex.requestHeaders.getFirst("Authorization")) }
            }
        } catch (e: ApiError) {
            errorReply(e.status, e.code, e.message ?: "")
        } catch (e: JSONException) {
            errorReply(400, "VALIDATION_ERROR", "malformed JSON body")
        } catch (e: Exception) {
            log("internal error: $e"); errorReply(500, "INTERNAL", e.toString())
        }
        log("${ex.requestMethod} ${ex.requestHeaders.getFirst("Host")}${ex.requestURI} -> ${reply.status}")
        try {
            if (reply.body == null) ex.sendResponseHeaders(reply.status, -1) else {
                val bytes = reply.body.toByteArray()
                ex.responseHeaders.set("Content-Type", "${reply.type}; charset=utf-8")
                ex.sendResponseHeaders(reply.status, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
        } finally { ex.close() }
    }

    /**
     * Returns at most success, ip, country, country_code, city, latitude and longitude, taken from
     * the longest geoip prefix that the address starts with; ipwho.is itself also returns fields
     * such as region, continent and timezone, and here any address outside the table gets success
     * false.
     */
    private fun geo(ip: String, fields: String?): Reply {
        val hit = lookup(ip) ?: return json(200, JSONObject().put("success", false).put("message", "IP address not found"))
        val full = JSONObject().put("success", true).put("ip", ip)
        for (k in listOf("country", "country_code", "city", "latitude", "longitude")) full.put(k, hit.get(k))
        if (fields.isNullOrBlank()) return json(200, full)
        val out = JSONObject()
        fields.split(',').map { it.trim() }.filter { full.has(it) }.forEach { out.put(it, full.get(it)) }
        return json(200, out)
    }

    private fun lookup(ip: String) = geoip.filter { ip.startsWith(it.getString("prefix")) }.maxByOrNull { it.getString("prefix").length }

    private fun api(method: String, path: String, q: Map<String, String>, raw: String, auth: String?): Reply {
        val b = if (raw.isBlank()) JSONObject() else JSONObject(raw)
        val seg = path.split('/').filter { it.isNotEmpty() }
        val s by lazy { session(auth) }
        val ok = JSONObject().put("ok", true)
        return when ("$method $path") {
            "POST /auth/register" -> {
                val email = norm(b.str("email")); val pw = b.str("password")
                if (!email.contains('@') || pw.length < 8) fail(400, "VALIDATION_ERROR", "valid email and a password of 8+ characters required")
                if (accounts.containsKey(email)) fail(409, "EMAIL_TAKEN", "email already registered")
                addAccount(email, pw, false)
                issue(email, "verify")
                json(201, ok)
            }
            "POST /auth/verify-email" -> {
                val acc = consume(b.str("token"), "verify")
                acc.verified = true
                json(200, ok)
            }
            "POST /auth/resend-verification" -> {
                val acc = accounts[norm(b.str("email"))]
                if (acc != null && !acc.verified) issue(acc.email, "verify")
                json(200, ok)
            }
            "POST /auth/forgot-password" -> {
                accounts[norm(b.str("email"))]?.let { issue(it.email, "reset") }
                json(200, ok)
            }
            "POST /auth/reset-password" -> {
                val pw = b.str("password")
                if (pw.length < 8) fail(400, "VALIDATION_ERROR", "password must have 8+ characters")
                val acc = consume(b.str("token"), "reset")
                acc.salt = bytes(16); acc.hash = hash(pw, acc.salt)
                sessions.filter { it.account === acc }.forEach { revoke(it) }
                json(200, ok)
            }
            "POST /auth/login" -> login(b)
            "POST /auth/refresh" -> {
                val old = byRefresh.remove(b.str("token")) ?: fail(401, "INVALID_REFRESH_TOKEN", "unknown refresh token")
                json(200, tokens(old))
            }
            "POST /auth/logout" -> { revoke(s); json(200, ok) }
            "GET /me" -> json(200, JSONObject().put("_id", s.account.id).put("email", s.account.email)
                .put("emailVerified", s.account.verified).put("createdAt", iso(s.account.createdAt)))
            "GET /access/me" -> {
                val sub = activeSub(s.account)
                json(200, JSONObject().put("tier", if (sub != null) "paid" else "free").put("active", true)
                    .put("deviceLimit", deviceLimit(s.account)).put("devicesUsed", s.account.devices.size)
                    .put("accessUntil", sub?.let { iso(it.endsAt) } ?: JSONObject.NULL))
            }
            "GET /subscriptions/me" -> s.account.sub?.let { json(200, subJson(it)) } ?: Reply(200, "null")
            "POST /subscriptions/cancel", "POST /subscriptions/resume" -> {
                val sub = s.account.sub ?: fail(404, "NO_SUBSCRIPTION", "no subscription")
                sub.cancel = path.endsWith("cancel")
                json(200, subJson(sub))
            }
            "GET /servers" -> s.let { page(q, servers) }
            "GET /plans" -> s.let { page(q, plans) }
            "GET /devices" -> page(q, s.account.devices.map { d ->
                JSONObject().put("_id", d.id).put("name", d.name).put("platform", d.platform).put("kind", d.kind)
                    .put("appVersion", d.appVersion).put("current", d === s.device)
                    .put("createdAt", iso(d.createdAt)).put("lastSeenAt", iso(d.lastSeenAt))
            })
            "GET /billing/invoices" -> page(q, s.account.invoices.reversed().map { i ->
                JSONObject().put("_id", i.id).put("planId", i.plan.getString("_id")).put("status", i.status)
                    .put("amount", i.plan.getString("price")).put("currency", i.plan.getString("currency")).put("createdAt", iso(i.createdAt))
            })
            "POST /billing/checkout" -> {
                val planId = b.str("planId")
                if (planId.isBlank()) fail(400, "VALIDATION_ERROR", "planId required")
                val plan = plans.firstOrNull { it.getString("_id") == planId } ?: fail(404, "PLAN_NOT_FOUND", "unknown plan")
                if (b.str("promoCode").isNotBlank()) fail(400, "INVALID_PROMO_CODE", "promo code not valid")
                val inv = Invoice(hex(12), s.account, plan).also { s.account.invoices += it }
                log("invoice ${inv.id} opened for ${s.account.email} (plan $planId)")
                json(201, JSONObject().put("invoiceId", inv.id).put("planId", planId)
                    .put("url", "https://api.service.example/billing/pay/${inv.id}"))
            }
            "POST /billing/redeem" -> {
                if (b.str("code").isBlank()) fail(400, "VALIDATION_ERROR", "code required")
                fail(404, "INVALID_CODE", "activation code not valid")
            }
            "GET /vpn-profiles" -> page(q, profiles.values.filter { it.account === s.account && !it.deleted }.map { profileJson(it) })
            "POST /vpn-profiles" -> {
                val serverId = b.str("serverId")
                val srv = servers.firstOrNull { it.getString("_id") == serverId } ?: fail(404, "SERVER_NOT_FOUND", "unknown server")
                if (s.account.devices.size > deviceLimit(s.account)) fail(409, "DEVICE_LIMIT_REACHED", "more devices than the plan allows")
                val key = b.str("requestKey")
                val p = profiles.values.firstOrNull { key.isNotEmpty() && it.account === s.account && it.requestKey == key && !it.deleted }
                    ?: Profile(hex(12), s.account, b.str("name").ifBlank { srv.getString("name") }, serverId, s.device.id, key)
                        .also { profiles[it.id] = it }
                json(201, profileJson(p))
            }
            else -> when {
                method == "GET" && seg.size == 3 && seg[0] == "billing" && seg[1] == "pay" -> {
                    if (accounts.values.none { a -> a.invoices.any { it.id == seg[2] } }) fail(404, "NOT_FOUND", "unknown invoice")
                    Reply(200, "<!doctype html><html><body><h1>Payment unavailable</h1>" +
                        "<p>Payment is not available in this stand-in server.</p></body></html>", "text/html")
                }
                method == "DELETE" && seg.size == 2 && seg[0] == "devices" -> {
                    val d = s.account.devices.firstOrNull { it.id == seg[1] } ?: fail(404, "NOT_FOUND", "unknown device")
                    s.account.devices.remove(d)
                    sessions.filter { it.device === d }.forEach { revoke(it) }
                    json(200, ok)
                }
                seg.size == 2 && seg[0] == "vpn-profiles" && (method == "GET" || method == "DELETE") -> {
                    val p = profiles[seg[1]]?.takeIf { it.account === s.account && !it.deleted } ?: fail(404, "NOT_FOUND", "unknown profile")
                    if (method == "DELETE") { p.deleted = true; Reply(204, null) } else { p.gets++; json(200, profileJson(p)) }
                }
                else -> fail(404, "NOT_FOUND", "no such path")
            }
        }
    }

    private fun login(b: JSONObject): Reply {
        val dev = b.optJSONObject("device") ?: JSONObject()
        val inst = dev.str("installationId")
        if (b.str("email").isBlank() || b.str("password").isEmpty() || inst.isBlank())
            fail(400, "VALIDATION_ERROR", "email, password and device.installationId required")
        val acc = accounts[norm(b.str("email"))]
        if (acc == null || !MessageDigest.isEqual(acc.hash, hash(b.str("password"), acc.salt)))
            fail(401, "INVALID_CREDENTIALS", "wrong email or password")
        if (!acc.verified) fail(403, "EMAIL_NOT_VERIFIED", "email not verified")
        var d = acc.devices.firstOrNull { it.installationId == inst }
        if (d != null && d.deviceToken != dev.str("deviceToken")) fail(401, "INVALID_DEVICE_TOKEN", "device token mismatch")
        if (d == null) {
            if (acc.devices.size >= deviceLimit(acc)) fail(409, "DEVICE_LIMIT_REACHED", "device limit reached")
            d = Device(hex(12), inst, dev.str("deviceToken")).also { acc.devices += it }
        }
        d.name = dev.str("name").ifBlank { d.name }; d.platform = dev.str("platform").ifBlank { d.platform }
        d.kind = dev.str("kind").ifBlank { d.kind }; d.appVersion = dev.str("appVersion").ifBlank { d.appVersion }
        d.lastSeenAt = Instant.now()
        val session = Session(acc, d).also { sessions += it }
        return json(200, tokens(session).put("deviceId", d.id))
    }

    private fun session(auth: String?): Session {
        val t = auth?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
        val s = t?.let { byAccess[it] } ?: fail(401, "UNAUTHORIZED", "missing or invalid access token")
        s.device.lastSeenAt = Instant.now()
        return s
    }

    private fun tokens(s: Session): JSONObject {
        val access = b64(32); val refresh = b64(32)
        byAccess[access] = s; byRefresh[refresh] = s
        return JSONObject().put("accessToken", access).put("refreshToken", refresh)
    }

    private fun revoke(s: Session) {
        byAccess.values.removeIf { it === s }; byRefresh.values.removeIf { it === s }; sessions.remove(s)
    }

    private fun issue(email: String, kind: String) {
        lastToken["$kind:$email"]?.let { oneTime.remove(it) }
        val t = b64(24)
        oneTime[t] = OneTime(email, kind); lastToken["$kind:$email"] = t
        log("${if (kind == "verify") "verification" else "password reset"} token for $email: $t")
    }

    private fun consume(token: String, kind: String): Account {
        val ot = oneTime[token]?.takeIf { it.kind == kind } ?: fail(400, "INVALID_TOKEN", "token invalid or used")
        oneTime.remove(token)
        return accounts[ot.email] ?: fail(400, "INVALID_TOKEN", "token invalid or used")
    }

    private fun activeSub(a: Account) = a.sub?.takeIf { it.endsAt.isAfter(Instant.now()) }

    private fun deviceLimit(a: Account) = data.getJSONObject("tiers").getJSONObject(if (activeSub(a) != null) "paid" else "free").getInt("deviceLimit")

    private fun subJson(sub: Subscription) = JSONObject().put("_id", sub.id)
        .put("status", if (sub.endsAt.isAfter(Instant.now())) "active" else "expired").put("planId", sub.planId)
        .put("tier", "paid").put("endsAt", iso(sub.endsAt)).put("cancelAtPeriodEnd", sub.cancel).put("stripeSubscriptionId", sub.stripeId)

    private fun profileJson(p: Profile): JSONObject {
        val synced = p.gets >= 2
        val o = JSONObject().put("id", p.id).put("name", p.name).put("serverId", p.serverId).put("accountDeviceId", p.deviceId)
            .put("active", true).put("revoked", false).put("syncStatus", if (synced) "synced" else "pending")
            .put("gatewayMode", "live").put("createdAt", iso(p.createdAt))
        if (synced) {
            val srv = servers.first { it.getString("_id") == p.serverId }
            o.put("connection", JSONObject().put("protocol", "vless").put("transport", "tcp").put("security", "reality")
                .put("endpoint", srv.getString("endpoint")).put("serverName", "www.example.com")
                .put("realityPublicKey", realityKeys[p.serverId]).put("shortId", p.id.take(8)).put("uuid", p.uuid)
                .put("flow", "xtls-rprx-vision").put("fingerprint", "chrome"))
        }
        return o
    }

    private fun page(q: Map<String, String>, items: List<JSONObject>): Reply {
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val limit = (q["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val from = minOf((page - 1).toLong() * limit, items.size.toLong()).toInt()
        return json(200, JSONObject().put("items", JSONArray(items.subList(from, minOf(from + limit, items.size))))
            .put("total", items.size).put("page", page).put("limit", limit))
    }

    private fun fail(status: Int, code: String, message: String): Nothing = throw ApiError(status, code, message)
    private fun json(status: Int, o: JSONObject) = Reply(status, o.toString())
    private fun errorReply(status: Int, code: String, message: String) =
        json(status, JSONObject().put("error", JSONObject().put("code", code).put("message", message)))

    private fun JSONObject.str(k: String) = opt(k) as? String ?: ""
    private fun norm(email: String) = email.trim().lowercase()
    private fun bytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }
    private fun b64(n: Int) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(n))
    private fun hex(n: Int) = bytes(n).joinToString("") { "%02x".format(it) }
    private fun hash(pw: String, salt: ByteArray) =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(pw.toCharArray(), salt, 10_000, 256)).encoded
    private fun iso(t: Instant) = ISO.format(t)
    private fun objects(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }
    private fun log(msg: String) = println("[stand-in] $msg")

    private companion object {
        val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC)
    }
}
