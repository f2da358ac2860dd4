/*
 * Holds the app's screen state for sign-in, account, billing and VPN connection, and runs the
 * backend calls that change it. Most user actions go through run, which allows only one operation
 * at a time and records busy, error and notice on the shared ScreenState flow. The payment watch
 * and the origin lookup run as separate jobs that signOutLocally cancels. connect keeps a
 * preparing flag so disconnect can cancel a connection attempt still in progress. Results are
 * written with mutable.update, and screens observe them through state.
 */
package com.bradevel.android

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class VornModel(app: Application) : AndroidViewModel(app) {
  internal val api = Backend(app)
  internal val geography = Geography(app)
  private val prefs = app.getSharedPreferences("appearance", Context.MODE_PRIVATE)
  /**
   * The theme is read from the "appearance" preferences so it is already set before the session is
   * restored.
   */
  internal val mutable = MutableStateFlow(ScreenState(theme = prefs.getString("theme", "System") ?: "System"))
  val state: StateFlow<ScreenState> = mutable.asStateFlow()
  /**
   * The single user operation started by run; while it is active, further run calls are dropped
   * rather than queued.
   */
  private var operation: Job? = null
  private var payment: Job? = null
  private var originLookup: Job? = null
  /**
   * True only while connect is building the tunnel, so disconnect can tell a pending connection
   * from other operations.
   */
  private var preparing = false

  /**
   * Restoring a saved session goes through run, so a failure shows up as an error. The finally
   * block clears starting whether or not a session existed or loading failed.
   */
  init {
    run {
      try {
        if (api.restore()) {
          mutable.update { it.copy(signedIn = true) }
          loadAccount()
          resumePayment()
        }
      } finally {
        mutable.update { it.copy(starting = false) }
      }
    }
  }

  /**
   * Clears any earlier message when the action starts. A 401 while signed in also drops the local
   * session before the error is shown. Cancellation is rethrown so a cancelled job is never
   * reported as an error.
   */
  private fun run(action: suspend () -> Unit) {
    if (operation?.isActive == true) return
    operation = viewModelScope.launch {
      mutable.update { it.copy(busy = true, error = "", notice = "", limitReached = false) }
      try {
        action()
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        if (error is ApiError && error.status == 401 && state.value.signedIn) signOutLocally()
        mutable.update { it.copy(error = error.friendly(), limitReached = error is ApiError && error.code == "DEVICE_LIMIT_REACHED") }
      } finally {
        mutable.update { it.copy(busy = false) }
      }
    }
  }

  suspend fun updateGeography(servers: List<JSONObject>) {
    coroutineScope { updateGeographyFor(this@VornModel, servers) }
  }

  /**
   * Only one origin lookup runs at a time. The signed-in check is repeated after the lookup
   * because a sign-out may finish while it is running.
   */
  fun updateOrigin() {
    if (!state.value.signedIn || originLookup?.isActive == true) return
    originLookup = viewModelScope.launch {
      val origin = geography.connectionLocation(false) ?: return@launch
      if (state.value.signedIn) mutable.update { it.copy(origin = origin) }
    }
  }

  suspend fun vpnLocation(): MapLocation? = geography.connectionLocation(true)

  fun clearMessage() { mutable.update { it.copy(error = "", notice = "", limitReached = false) } }

  fun auth(action: String, email: String, password: String, input: String, done: () -> Unit) {
    run {
      authenticate(input, action, email, password, done)
    }
  }

  /**
   * The server list is loaded last. Geography is updated in a separate coroutine, so the run
   * operation (and busy) ends without waiting for it.
   */
  internal suspend fun loadAccount() {
    val account = api.get("/me")
    mutable.update { it.copy(email = account.value("email")) }
    loadEntitlements()
    val servers = api.list("/servers")
    mutable.update { it.copy(servers = servers) }
    viewModelScope.launch { updateGeography(servers) }
  }

  private suspend fun loadEntitlements() {
    val access = api.get("/access/me")
    val subscription = api.get("/subscriptions/me")
    mutable.update { it.copy(access = access, subscription = subscription) }
  }

  /**
   * For login, done is called as soon as the session exists, before account data loads. A later
   * loading failure is still reported by run while the user is signed in.
   */
  internal suspend fun authenticate(input: String, action: String, email: String, password: String, done: () -> Unit) {
    if (action == "login") {
      api.login(email.trim(), password)
      mutable.update { it.copy(signedIn = true) }
      done()
      loadAccount()
      resumePayment()
      return
    }
    // A pasted link carries the token in its query; a bare token is used as it is.
    val token = input.trim().let { Regex("[?&]token=([^&#]+)").find(it)?.groupValues?.get(1) ?: it }
    // These actions use the public endpoint. The request body depends on the action, and any
    // action not listed sends only the email.
    api.publicPost("/auth/$action", when (action) {
      "verify-email" -> json("token" to token)
      "reset-password" -> json("token" to token, "password" to password)
      "register" -> json("email" to email.trim(), "password" to password)
      else -> json("email" to email.trim())
    })
    mutable.update { it.copy(notice = when (action) {
      "register" -> "Account created. Check your email to verify it."
      "verify-email" -> "Email verified. You can sign in now."
      "reset-password" -> "Password changed. Sign in with your new password."
      "resend-verification" -> "A new verification email is on its way."
      else -> "If the account exists, a reset email is on its way."
    }) }
    done()
  }

  fun reload() = run { loadAccount() }

  fun devices() = run {
    val devices = api.list("/devices")
    val access = api.get("/access/me")
    mutable.update { it.copy(devices = devices, access = access) }
  }

  /**
   * Removing the device this app runs on ends the local session. Any other removal refreshes the
   * device list.
   */
  fun remove(device: JSONObject) = run {
    api.delete("/devices/${device.value("_id")}")
    if (device.optBoolean("current")) signOutLocally() else {
      val devices = api.list("/devices")
      mutable.update { it.copy(devices = devices, notice = "Device removed.") }
    }
  }

  fun billing() = run {
    loadEntitlements()
    val plans = api.list("/plans")
    val invoices = api.list("/billing/invoices")
    mutable.update { it.copy(plans = plans, invoices = invoices) }
  }

  fun renew(resume: Boolean) = run {
    api.post("/subscriptions/${if (resume) "resume" else "cancel"}")
    loadEntitlements()
  }

  fun redeem(code: String) = run { redeemCode(code) }

  /**
   * Vault reads and writes run on the IO dispatcher. Every key is prefixed with "account.".
   */
  internal suspend fun stored(key: String): JSONObject? = withContext(Dispatchers.IO) { api.vault.read("account.$key") }
  internal suspend fun store(key: String, data: JSONObject): Unit = withContext(Dispatchers.IO) { api.vault.write("account.$key", data) }

  fun checkout(plan: JSONObject, promo: String, open: (String) -> Unit) = run { checkoutPlan(plan, promo, open) }

  internal suspend fun redeemCode(code: String) {
    api.post("/billing/redeem", json("code" to code.trim()))
    loadEntitlements()
    mutable.update { it.copy(notice = "Activation code redeemed.") }
  }

  // The stored payment record is what resumePayment watches once the checkout page is open.
  internal suspend fun checkoutPlan(plan: JSONObject, promo: String, open: (String) -> Unit) {
    val checkout = api.post("/billing/checkout", json("planId" to plan.value("_id"), "promoCode" to promo))
    // The record is stored before the checkout page opens, so a restart during payment can still
    // find the invoice.
    store("payment", json("invoice" to checkout.value("invoiceId"), "plan" to plan.value("_id")))
    open(checkout.value("url"))
    resumePayment()
  }

  /**
   * At most one payment watch runs, and only while signed in. It runs outside run, so it never
   * sets busy and never blocks other operations.
   */
  fun resumePayment() {
    if (!state.value.signedIn || payment?.isActive == true) return
    payment = viewModelScope.launch {
      try {
      val pending = stored("payment") ?: return@launch
      val id = pending.value("invoice")
      if (id.isBlank()) return@launch
      mutable.update { it.copy(paymentPending = true) }
      // The invoice is checked at most 8 times, with 4 seconds between checks, which is about 28
      // seconds of waiting. If time runs out, the record is kept, so a later call resumes
      // watching.
      var attempts = 0
      var paid = false
      do {
        loadEntitlements()
        val invoices = api.list("/billing/invoices")
        mutable.update { it.copy(invoices = invoices) }
        val invoice = invoices.firstOrNull { it.value("_id") == id }
        // Payment counts as done only when three things agree: the invoice is paid, the
        // subscription is on the purchased plan, and access is paid. This allows for the backend
        // still catching up after the invoice is paid.
        paid = invoice.value("status") == "paid" && state.value.subscription.value("planId") == pending.value("plan") && state.value.access.value("tier") == "paid"
        if (paid || invoice.value("status") == "failed") {
          // Writing an empty record clears the pending invoice, so resumePayment stops at the
          // blank id next time.
          store("payment", JSONObject())
          break
        }
        attempts += 1
        if (attempts >= 8) return@launch
        delay(4_000)
      } while (true)
      mutable.update { it.copy(notice = if (paid) "Payment confirmed. Your subscription is available." else "Payment failed. You can try again.", paymentPending = false) }
      if (!paid) return@launch
      // A completed payment can unlock more servers, so the list is fetched again.
      val servers = api.list("/servers")
      mutable.update { it.copy(servers = servers) }
      viewModelScope.launch { updateGeography(servers) }
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        mutable.update { it.copy(error = error.friendly()) }
      }
    }
  }

  /**
   * The tunnel is first shown as preparing for the chosen server. It is updated again if a quick
   * connect switches to the server of an existing active profile.
   */
  fun connect(server: JSONObject, quick: Boolean) = run {
    preparing = true
    VornTunnel.preparing(server.value("name"), server.value("_id"))
    try {
      val profiles = api.list("/vpn-profiles")
      val profile = profiles.firstOrNull { it.value("accountDeviceId") == api.currentDeviceId && !it.optBoolean("revoked") }
      val activeServer = if (quick && profile?.optBoolean("active") == true) {
        state.value.servers.firstOrNull { it.value("_id") == profile.value("serverId") } ?: server
      } else server
      val serverId = activeServer.value("_id")
      val serverName = activeServer.value("name")
      VornTunnel.preparing(serverName, serverId)
      val reusable = profile?.takeIf { it.value("serverId") == serverId }
      // A live profile for another server is deleted before a profile is made for this one.
      if (profile != null && reusable == null) api.delete("/vpn-profiles/${profile.value("id")}")
      var id = reusable.value("id")
      if (id.isBlank()) {
        val key = "profile.$serverId"
        val pending = stored(key)
        val storedId = pending.value("id")
        // A stored profile id that is no longer listed as live gets a fresh request key
        val stale = storedId.isNotBlank() && profiles.none { candidate -> candidate.value("id") == storedId && !candidate.optBoolean("revoked") }
        // The request key is saved before the profile is created, so a retry after a crash or
        // failure sends the same key again. A new key is used only when the stored profile is no
        // longer live.
        var requestKey = pending.value("request").takeIf { !stale && it.isNotBlank() } ?: UUID.randomUUID().toString()
        store(key, json("request" to requestKey, "id" to if (stale) null else storedId))
        var created = createProfile(serverName, serverId, requestKey)
        // If the server returns a revoked profile for this key, one retry is made with a fresh
        // key.
        if (created.optBoolean("revoked")) {
          requestKey = UUID.randomUUID().toString()
          store(key, json("request" to requestKey))
          created = createProfile(serverName, serverId, requestKey)
        }
        id = created.getString("id")
        store(key, json("request" to requestKey, "id" to id))
      }
      // Poll until the server has synchronized the profile
      var attempts = 0
      var current: JSONObject? = null
      do {
        current = api.get("/vpn-profiles/$id")
        if (current == null) throw UserError("The VPN profile is missing.")
        if (!current.optBoolean("active")) throw UserError("This VPN profile is inactive.")
        if (current.value("gatewayMode") == "mock") throw UserError("This environment does not provision live VPN servers.")
        if (current.value("syncStatus") == "synced") break
        if (current.value("syncStatus") != "pending") throw UserError("This VPN profile cannot be synchronized.")
        attempts += 1
        if (attempts >= 8) throw UserError("The server is still preparing your profile. Try connecting again shortly.")
        delay(1_500)
      } while (true)
      val connection = current?.optJSONObject("connection") ?: throw UserError("The VPN profile is missing its connection settings.")
      // Any parsing failure is reported as an unsupported configuration instead of the underlying
      // error.
      val config = try {
        TunnelConfig.from(serverName, connection, serverId)
      } catch (_: Exception) {
        throw UserError("This server returned an unsupported connection configuration.")
      }
      VornTunnel.start(getApplication(), config)
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      VornTunnel.failed(error.friendly())
      throw error
    } finally {
      preparing = false
    }
  }

  private suspend fun createProfile(name: String, serverId: String, requestKey: String): JSONObject = api.post(
    "/vpn-profiles",
    json("name" to name, "serverId" to serverId, "requestKey" to requestKey),
  )

  /**
   * Only a connection still being prepared cancels the current operation. Other operations, such
   * as loading billing data, keep running.
   */
  fun disconnect() {
    if (preparing) operation?.cancel()
    VornTunnel.stop()
  }

  /**
   * The local session is cleared even when the server logout call fails. In that case, run then
   * shows the error.
   */
  fun logout() = run {
    disconnect()
    payment?.cancel()
    try {
      api.post("/auth/logout")
    } finally {
      signOutLocally()
    }
  }

  /**
   * The payment job is joined before the backend state is cleared, so it cannot write a payment
   * record afterwards. The state is reset to defaults except for the theme.
   */
  private suspend fun signOutLocally() {
    originLookup?.cancel()
    disconnect()
    payment?.cancelAndJoin()
    api.clear()
    mutable.update { ScreenState(starting = false, theme = it.theme) }
  }

  /**
   * The theme is saved in the preferences so it carries over to the next launch.
   */
  fun theme(theme: String) {
    prefs.edit().putString("theme", theme).apply()
    mutable.update { it.copy(theme = theme) }
  }
}
