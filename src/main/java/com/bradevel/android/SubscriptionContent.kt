/*
 * Builds the subscription panel content from a ScreenState: the tier title, the status text, an
 * optional end date, and up to three buttons. Each button's action is remembered against its keys,
 * so recomposition reuses the same instance until a key changes. The renewal button appears only
 * for a subscription with a Stripe id whose status is active, trialing or past_due, and the
 * payment block appears only while a payment is pending.
 */
package com.bradevel.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

internal fun SubscriptionContent(
    state: ScreenState,
    model: VornModel
): @Composable ColumnScope.() -> Unit = {
    val subscription = state.subscription
    val title = tierName(value(state.access, "tier"))
    Text(title, style = MaterialTheme.typography.titleLarge)
    var text = value(subscription, "status")
    if (text.isBlank()) {
        // A blank status falls back to the no-subscription label.
        text = stringResource(R.string.ui_no_subscription)
    }
    Text(text)
    val endsAt = value(subscription, "endsAt").ifBlank { null }
    if (endsAt != null) {
        // Shown only when endsAt is non-blank; the raw string goes through formatDate.
        Text(stringResource(R.string.ui_access_until, formatDate(endsAt)))
    }
    // Renewal can only be toggled for live Stripe subscriptions.
    if (!value(subscription, "stripeSubscriptionId").isBlank() &&
        listOf("active", "trialing", "past_due").contains(value(subscription, "status"))
    ) {
        // The flag counts as false when subscription is null, so the button then offers
        // cancelling.
        val cancelAtPeriodEnd = subscription != null && subscription.optBoolean("cancelAtPeriodEnd")
        val renewalText = if (cancelAtPeriodEnd) {
            R.string.ui_resume_renewal
        } else {
            R.string.ui_cancel_renewal
        }
        val label = stringResource(renewalText)
        // Keyed on the flag, so once it flips the lambda is rebuilt and renew gets the current
        // value; with the flag true, the resume label is shown and renew(true) is called.
        val renew = remember<() -> Unit>(model, cancelAtPeriodEnd) {
            { model.renew(cancelAtPeriodEnd) }
        }
        Secondary(
            text = label,
            enabled = !state.busy,
            action = renew
        )
    }
    if (state.paymentPending) {
        val waiting = stringResource(R.string.ui_waiting_payment)
        // A polite live region lets accessibility services announce the waiting text without
        // interrupting current speech; with no keys it is built once.
        val politeRegion = remember<SemanticsPropertyReceiver.() -> Unit> {
            { liveRegion = LiveRegionMode.Polite }
        }
        Text(
            waiting,
            Modifier.semantics(mergeDescendants = false, properties = politeRegion)
        )
        val statusText = stringResource(R.string.ui_payment_status)
        val resume = remember(model) { ResumePaymentAction(model) }
        // Unlike the other two buttons, this one is not tied to state.busy.
        Secondary(
            text = statusText,
            action = resume
        )
    }
    val refreshText = stringResource(R.string.ui_refresh_subscription)
    val refresh = remember(model) { BillingAction(model) }
    Secondary(
        text = refreshText,
        enabled = !state.busy,
        action = refresh
    )
}
