/*
 * Adds the location search field and the matching servers, grouped by country code, to a lazy
 * list. Filtering is redone from query on every call. Each group's open flag lives in the caller's
 * expanded map, which a header tap writes, and a server tap goes back through pick.
 */
package com.bradevel.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/**
 * Search field and the servers grouped by country code. A group opens or closes on tap; a server
 * can be picked only while selectable and not busy.
 */
internal fun LazyListScope.locations(
    servers: List<MapServer>,
    busy: Boolean,
    selectable: Boolean,
    query: String,
    setQuery: (String) -> Unit,
    expanded: SnapshotStateMap<String, Boolean>,
    pick: (MapServer) -> Unit,
) {
    // A fixed key keeps the field's item stable while the results after it change.
    item(key = "search") {
        TextField(
            query,
            setQuery,
            contentWidth(Modifier),
            label = { Text(stringResource(R.string.ui_search_locations)) },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    IconButton({ setQuery("") }) { Icon(Icons.Default.Close, stringResource(R.string.ui_clear_search)) }
                }
            },
            singleLine = true,
            colors = glassFieldColors(),
        )
    }
    // A blank or all-space query trims to an empty needle, which every string contains, so every
    // server matches.
    val needle = query.trim()
    val matches = servers.filter { server ->
        listOf(server.name, server.location.city, server.location.country).any { it.contains(needle, ignoreCase = true) }
    }
    if (matches.isEmpty()) {
        // Tells an empty server list apart from a query that matched nothing.
        item { Text(stringResource(if (servers.isEmpty()) R.string.ui_no_locations else R.string.ui_no_matches)) }
    }
    // Groups keep the order in which their first server appears in matches.
    for ((code, group) in matches.groupBy { it.location.code }) {
        // A code missing from the map counts as closed.
        val open = expanded[code] == true
        item {
            // The click writes the negation of open as read at composition, so it toggles from
            // what is on screen. A blank country falls back to the code.
            ListItem(
                headlineContent = { Text(group.first().location.country.ifBlank { code }) },
                modifier = contentWidth(Modifier).clickable { expanded[code] = !open },
                leadingContent = { CountryFlag(code) },
                trailingContent = {
                    Icon(if (open) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown, null)
                },
                supportingContent = { Text("${group.size}") },
            )
        }
        if (open) {
            // Server rows exist only for open groups. Their clicks are disabled while picking is
            // not allowed or the model is busy.
            items(group) { server ->
                ListItem(
                    headlineContent = { Text(server.name) },
                    modifier = contentWidth(Modifier).clickable(enabled = selectable && !busy) { pick(server) },
                    supportingContent = { Text(server.location.city) },
                )
            }
        }
    }
}
