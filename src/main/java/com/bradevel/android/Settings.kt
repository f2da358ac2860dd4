/*
 * Builds the Settings lazy list from a section string. The account, devices and appearance
 * sections each add their own items, and any other value, blank included, shows the entry list.
 * Entries set the section through the caller, and the account and devices entries also ask the
 * model for billing or device data in the same tap. Rows are sized by contentWidth, and buttons
 * and fields turn off while state.busy is true.
 */
package com.bradevel.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Card
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The Settings list: a blank section lists the entries, any other shows that section's items.
 * Opening Account or Devices also requests their data.
 */
internal fun LazyListScope.settings(
    state: ScreenState,
    section: String,
    model: VornModel,
    setSection: (String) -> Unit,
    checkout: (String) -> Unit,
    confirm: (JSONObject) -> Unit,
) {
    when (section) {
        "Account" -> account(state, model, checkout)
        "Devices" -> devices(state, model, confirm)
        "Appearance" -> appearance(state, model)
        else -> {
            item { Entry(stringResource(R.string.ui_account)) { setSection("Account"); model.billing() } }
            item { Entry(stringResource(R.string.ui_devices)) { setSection("Devices"); model.devices() } }
            item { Entry(stringResource(R.string.ui_appearance)) { setSection("Appearance") } }
            item { Entry(stringResource(R.string.ui_language)) { setSection("Language") } }
            // Sign out leaves the section as it is and only asks the model to log out.
            item { Entry(stringResource(R.string.ui_sign_out)) { model.logout() } }
        }
    }
}

private fun LazyListScope.account(state: ScreenState, model: VornModel, checkout: (String) -> Unit) {
    item { Text(state.email, contentWidth(Modifier), style = MaterialTheme.typography.titleMedium) }
    // SubscriptionContent yields a ColumnScope content lambda, which is invoked here with the
    // Panel's column as receiver.
    item { Panel { SubscriptionContent(state, model)(this) } }
    item { Heading(stringResource(R.string.ui_available_plans)) }
    // The empty-list note uses the body style, chosen by passing false for title.
    if (state.plans.isEmpty()) item { Heading(stringResource(R.string.ui_no_plans), false) }
    // Each plan row is keyed by its _id, and every row shares the null content type.
    items(state.plans.size, PlanItemKey({ value(it as JSONObject?, "_id") }, state.plans), PlanItemType) {
        val plan = state.plans[it]
        // Inside a keyed lazy item, the promo text is remembered per plan, so each card keeps its
        // own code.
        val promo = rememberSaveable { mutableStateOf("") }
        Panel {
            Text(value(plan, "name"), style = MaterialTheme.typography.titleMedium)
            // optInt gives 0 for a missing days field, so 0 is passed to the text.
            Text(stringResource(R.string.ui_price_days, value(plan, "price"), value(plan, "currency"), plan.optInt("days")))
            Field(stringResource(R.string.ui_promo), promo.value, PromoChangeHandler(promo), enabled = !state.busy)
            Primary(stringResource(R.string.ui_checkout), !state.busy, CheckoutAction(model, plan, checkout, promo))
        }
    }
    item {
        val code = rememberSaveable { mutableStateOf("") }
        Panel {
            Field(stringResource(R.string.ui_activation_code), code.value, { code.value = it }, enabled = !state.busy)
            // The activation code is sent as typed, and the field keeps it after the call.
            Primary(stringResource(R.string.ui_redeem), !state.busy) { model.redeem(code.value) }
        }
    }
    item { Heading(stringResource(R.string.ui_invoices)) }
    if (state.invoices.isEmpty()) item { Heading(stringResource(R.string.ui_no_invoices), false) }
    items(state.invoices.size, InvoiceItemKey({ value(it as JSONObject?, "_id") }, state.invoices), InvoiceItemType) {
        val invoice = state.invoices[it]
        Panel {
            Text("${value(invoice, "amount")} ${value(invoice, "currency")}", style = MaterialTheme.typography.titleMedium)
            // Blank parts are dropped before joining. Status "paid" with an empty createdAt gives
            // just "paid", because formatDate returns the unparseable empty string unchanged.
            Text(listOf(value(invoice, "status"), formatDate(value(invoice, "createdAt"))).filter(String::isNotBlank).joinToString(" · "))
        }
    }
}

private fun LazyListScope.devices(state: ScreenState, model: VornModel, confirm: (JSONObject) -> Unit) {
    item {
        // With no access record the limit is 0.
        val limit = state.access?.optInt("deviceLimit") ?: 0
        // Counted from the device list, which a removal reloads without the access record.
        val used = state.devices.size
        Column(contentWidth(Modifier)) {
            Text(stringResource(R.string.ui_slots, used, limit), style = MaterialTheme.typography.titleMedium)
            // Free slots are clamped at zero. A limit of 2 with 3 devices listed shows 0 free
            // rather than -1.
            Text(
                stringResource(R.string.ui_registered_slots, used) + " · " +
                    stringResource(R.string.ui_free_slots, (limit - used).coerceAtLeast(0))
            )
        }
    }
    if (state.devices.isEmpty()) item { Heading(stringResource(R.string.ui_no_devices), false) }
    items(state.devices.size, DeviceItemKey({ value(it as JSONObject?, "_id") }, state.devices), DeviceItemType) {
        // DeviceItemContent builds the card's content lambda, which is run with the Panel column
        // as receiver. confirm is passed through to it.
        Panel { DeviceItemContent(state.devices[it], state, confirm)(this) }
    }
    item {
        Column(contentWidth(Modifier)) {
            // remember keyed on model keeps one DevicesAction for as long as the model stays the
            // same.
            Secondary(stringResource(R.string.ui_refresh_devices), !state.busy, remember(model) { DevicesAction(model) })
        }
    }
}

private fun LazyListScope.appearance(state: ScreenState, model: VornModel) {
    // The names are what model.theme receives and what state.theme is compared with. The labels
    // are only for display.
    items(listOf("System" to R.string.ui_system, "Light" to R.string.ui_light, "Dark" to R.string.ui_dark)) { (name, label) ->
        Row(
            contentWidth(Modifier)
                .selectable(state.theme == name, role = Role.RadioButton) { model.theme(name) }
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The button has no click handler because the whole row is the selectable target, so a
            // tap anywhere on the row picks the theme.
            RadioButton(state.theme == name, null)
            Text(stringResource(label))
        }
    }
}

@Composable
private fun Entry(text: String, onClick: () -> Unit) {
    ListItem(headlineContent = { Text(text) }, modifier = contentWidth(Modifier).clickable(onClick = onClick))
}

@Composable
private fun Heading(text: String, title: Boolean = true) {
    // title picks titleMedium. Otherwise bodyMedium is used, for notes such as the empty-list
    // text.
    Text(text, contentWidth(Modifier), style = if (title) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium)
}

@Composable
private fun Panel(content: @Composable ColumnScope.() -> Unit) {
    Card(contentWidth(Modifier)) {
        // 16 dp of padding inside the card and 8 dp between its children.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}
