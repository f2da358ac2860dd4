/*
 * Tests the settings screens through MainActivity with a signed-in account. signedIn stores a
 * session, launches the activity, captures its VornModel and waits for the home screen before
 * running the body with the account's email. find and press wait until the model is not busy,
 * scroll the single scrollable container to the wanted node and act on it, so each step starts
 * from a settled state. Billing and device tests change the backend through server, then refresh
 * or reopen screens to see the result. Checkout polling is driven by moving the main looper clock
 * on one second at a time.
 */
package com.bradevel.android

import android.app.LocaleManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class SettingsTest : StandInTest() {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var model: VornModel
    /**
     * Expected whenever the backend refuses a promo code or an activation code.
     */
    private val refused = "Example Connect could not accept this request. Check the details and try again."

    private fun signedIn(block: (String) -> Unit) {
        val email = storeSession()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { model = ViewModelProvider(it)[VornModel::class.java] }
            compose.waitForText("Quick connect")
            block(email)
        }
    }

    /**
     * Inside this class, a bare settle() resolves to this member, not to the top-level settle that
     * needs a condition.
     */
    private fun settle() = compose.waitFor { !model.state.value.busy }
    private fun find(m: SemanticsMatcher): SemanticsNodeInteraction {
        // Scrolls the item into view before returning it; fails if the container holds no matching
        // node.
        settle(); compose.onNode(hasScrollToNodeAction()).performScrollToNode(m); return compose.onNode(m)
    }
    /**
     * Only clickable, enabled matches are pressed, and the model is settled again afterwards.
     */
    private fun press(m: SemanticsMatcher) { find(m and hasClickAction() and isEnabled()).performClick(); settle() }
    private fun press(text: String) = press(hasText(text))
    private fun settings(section: String) { compose.onNode(hasText("Settings") and hasClickAction()).performClick(); press(section) }
    /**
     * Narrows a matcher to nodes beside the plan's name, so the same label in several plan cards
     * can be told apart.
     */
    private fun inPlan(name: String, m: SemanticsMatcher) = m and hasAnySibling(hasText(name))
    /**
     * Moves the main looper's clock on by one second and runs whatever became due.
     */
    private fun clock() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    private fun theme() = app.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("theme", null)
    /**
     * A separate Backend restores the stored session and creates a monthly checkout directly, so
     * an invoice exists without going through the app's screens.
     */
    private fun invoiceOutsideApp() = runBlocking {
        Backend(app).run { restore(); post("/billing/checkout", json("planId" to "plan-month")).value("invoiceId") }
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun appearanceIsSavedAndTopBarSwitchesIt() = signedIn {
        settings("Appearance"); press("Dark")
        find(hasText("Dark") and isSelectable()).assertIsSelected()
        assertEquals("Dark", theme())
        // A new model reads the saved theme back.
        assertEquals("Dark", VornModel(app).state.value.theme)
        // The top bar's theme button is labelled with the theme it switches to.
        compose.onNodeWithContentDescription("Light").performClick()
        compose.waitFor { theme() == "Light" }
        find(hasText("Light") and isSelectable()).assertIsSelected()
    }

    @Test
    fun languageListIsSearchableAndSetsLocale() = signedIn {
        settings("Language")
        // Every supported language must appear under its name in its own language, e.g. Swedish as
        // svenska, matched case-insensitively.
        app.resources.getStringArray(R.array.supported_languages).map(Locale::forLanguageTag)
            .forEach { find(hasText(it.getDisplayName(it), ignoreCase = true)) }
        find(hasText("Search languages")).performTextReplacement("svenska")
        compose.onNodeWithText("English").assertDoesNotExist()
        press("Svenska")
        // Choosing it sets the application locale through LocaleManager.
        assertEquals("sv", app.getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags())
    }

    @Test
    fun subscriptionShowsTierStatusAndRenewal() = signedIn {
        settings("Account")
        find(hasText("Free")); find(hasText("No active subscription"))
        // An invoice paid outside the app shows up only after an explicit refresh.
        server.markPaid(invoiceOutsideApp())
        press("Refresh subscription")
        find(hasText("Paid")); find(hasText("active")); find(hasText("Access until", substring = true))
        press("Cancel renewal"); find(hasText("Resume renewal"))
        press("Resume renewal"); find(hasText("Cancel renewal"))
    }

    @Test
    fun checkoutOpensPageAndWatchesPayment() = signedIn {
        settings("Account")
        listOf("Monthly", "Quarterly", "Yearly").forEach { find(hasText(it)) }
        // The promo code is typed into the monthly card only; it is refused and no page opens.
        find(inPlan("Monthly", hasText("Promo code"))).performTextReplacement("SPRING")
        press(inPlan("Monthly", hasText("Checkout")))
        find(hasText(refused))
        assertNull(shadowOf(app).nextStartedActivity)
        press(inPlan("Yearly", hasText("Checkout")))
        // The yearly checkout opens a view intent whose last path segment is the invoice id paid
        // later.
        val page = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertTrue(page.dataString!!.startsWith("https://api.service.example/billing/pay/"))
        compose.waitFor { model.state.value.invoices.isNotEmpty() }
        repeat(2) {
            find(hasText("Waiting for payment confirmation…")); find(hasText("open · ", substring = true))
            val seen = model.state.value.invoices
            // Each round moves the clock on until the model holds a new invoice list instance, so
            // the loop proves the app fetches again at least twice while the invoice stays open.
            compose.waitFor(15_000) { clock(); model.state.value.invoices !== seen }
        }
        server.markPaid(page.data!!.lastPathSegment!!)
        // After payment, polling must surface a notice and the paid tier.
        compose.waitFor(15_000) { clock(); model.state.value.notice.isNotBlank() }
        find(hasText("Payment confirmed. Your subscription is available."))
        find(hasText("Paid"))
    }

    @Test
    fun redeemRefusesCodes() = signedIn {
        settings("Account")
        // An empty code is refused as well as a typed one, and the tier stays Free.
        press("Redeem")
        find(hasText(refused))
        find(hasText("Activation code")).performTextReplacement("WELCOME-2024")
        press("Redeem")
        find(hasText(refused)); find(hasText("Free"))
    }

    @Test
    fun invoicesListedOrEmptyText() = signedIn {
        settings("Account")
        find(hasText("No invoices yet"))
        invoiceOutsideApp()
        press("Refresh subscription")
        // The monthly invoice made outside the app shows its amount after a refresh.
        find(hasText("4.99 EUR"))
        compose.onNodeWithText("No invoices yet").assertDoesNotExist()
    }

    @Test
    fun devicesListedAndRemoved() = signedIn { email ->
        server.addDevice(email, "Old laptop")
        settings("Devices")
        // One extra device fills the two-slot limit, and the current device is labelled.
        find(hasText("2 of 2 device slots used")); find(hasText("2 registered · 0 free")); find(hasText("This device"))
        press("Remove Old laptop")
        compose.onNodeWithText("The device is signed out and its slot becomes free.").assertExists()
        // Removing another device first shows a confirmation, and its Remove button carries out
        // the removal.
        compose.onNode(hasText("Remove") and hasClickAction()).performClick(); settle()
        find(hasText("Device removed.")); find(hasText("1 of 2 device slots used")); compose.onNodeWithText("Old laptop").assertDoesNotExist()
        // The remaining Remove button belongs to this device; removing it signs out and clears the
        // stored session.
        press(hasText("Remove ", substring = true))
        compose.onNodeWithText("This is the device you are using. Removing it signs you out.").assertExists()
        compose.onNode(hasText("Remove") and hasClickAction()).performClick()
        compose.waitForText("Welcome")
        assertNull(Vault(app).read("account.session"))
    }

    @Test
    fun statusBannerOffersManageDevicesAtLimit() = signedIn { email ->
        server.addDevice(email, "Old laptop"); server.addDevice(email, "Old phone")
        compose.onNode(hasText("Locations") and hasClickAction()).performClick()
        model.connect(model.state.value.servers.first(), false)
        // Connecting past the limit shows a banner; the tunnel is stopped before its Manage
        // devices link is followed to the devices screen.
        compose.waitForText("Device limit reached.")
        VornTunnel.stop()
        press("Manage devices")
        find(hasText("This device")); find(hasText("3 of 2 device slots used"))
    }
}
