package com.bradevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

val tabs = listOf("Home", "Locations", "Settings")

val pagePadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp)

val gaps = Arrangement.spacedBy(12.dp)

/** String resource naming a tab; an unknown tab reads as Home. */
fun tabTitle(tab: String): Int = when (tab) {
    "Locations" -> R.string.ui_locations
    "Settings" -> R.string.ui_settings
    else -> R.string.ui_home
}

/** The error in the error colour, otherwise the notice; nothing when both are blank. */
@Composable
fun Messages(state: ScreenState) {
    if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error)
    else if (state.notice.isNotBlank()) Text(state.notice)
}

/** Full width up to a readable maximum; widthIn comes first so it limits fillMaxWidth. */
fun contentWidth(modifier: Modifier): Modifier = modifier.widthIn(max = 560.dp).fillMaxWidth()

@Composable
fun tierName(tier: String): String =
    if (tier.isBlank()) stringResource(R.string.ui_account_unavailable) else tier.replaceFirstChar { it.titlecase() }

/** An ISO-8601 instant as a medium date in the device's zone; anything unparseable is returned as is. */
fun formatDate(iso: String): String = try {
    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault()).format(Instant.parse(iso))
} catch (_: Exception) {
    iso
}

@Composable
fun appBarTitle(showAccount: Boolean, tab: MutableState<String>, section: MutableState<String>) {
    Text(
        when {
            !showAccount -> stringResource(R.string.app_name)
            section.value.isNotBlank() -> section.value
            else -> stringResource(tabTitle(tab.value))
        }
    )
}

/** Back to the Settings list, shown only inside a Settings section. */
@Composable
fun appBarNavigationIcon(section: MutableState<String>, model: VornModel, tab: MutableState<String>) {
    if (tab.value == "Settings" && section.value.isNotBlank()) {
        IconButton(onClick = {
            model.clearMessage()
            section.value = ""
        }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.ui_back_settings))
        }
    }
}

fun accountOnClick(model: VornModel): () -> Unit = reloadAction(model)

@Composable
fun accountIcon() {
    Icon(Icons.Default.Refresh, stringResource(R.string.ui_refresh_locations))
}
