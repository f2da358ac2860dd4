package com.bradevel.android

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun RecenterIcon() {
    Icon(Icons.Default.LocationOn, stringResource(R.string.ui_recenter))
}

/** A small chip with an icon and a label. */
@Composable
internal fun PinPill(text: String, icon: Int, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(text) },
        enabled = enabled,
        leadingIcon = { Icon(painterResource(icon), null, Modifier.size(18.dp)) },
    )
}

/** Title of the server sheet, dimmed while servers cannot be chosen. */
@Composable
internal fun ServerSheetHeader(selectable: Boolean) {
    Text(
        stringResource(R.string.choose_location),
        contentWidth(Modifier),
        color = if (selectable) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleLarge,
    )
}

/** Hides the sheet first, then closes it and connects, so the connection starts once it is gone. */
internal suspend fun serverSheetConnect(
    sheetState: SheetState,
    close: () -> Unit,
    connect: (MapServer) -> Unit,
    server: MapServer,
) {
    sheetState.hide()
    close()
    connect(server)
}
