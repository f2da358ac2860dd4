/*
 * Builds the server picker shown in a sheet: a header, then the location list from locations,
 * which gets the servers, an editable search query and the group map. Picking a server sets the
 * shared closing flag and starts serverSheetConnect in the given scope.
 */
package com.bradevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ServerSheetContent(
    private val selectable: Boolean,
    private val servers: List<MapServer>,
    private val busy: Boolean,
    private val query: MutableState<String>,
    private val scope: CoroutineScope,
    private val sheetState: SheetState,
    private val close: () -> Unit,
    private val connect: (MapServer) -> Unit,
    private val groups: SnapshotStateMap<String, Boolean>,
    private val closing: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Groups and closing are not keys because they are snapshot state read inside the lambda
        // when it runs. The query key is the state object, so edits to its value do not rebuild
        // the lambda.
        val listContent = remember(selectable, servers, busy, query, scope, sheetState, close, connect) {
            { lazyScope: LazyListScope ->
                lazyScope.item { ServerSheetHeader(selectable) }
                // Busy and closing are merged, so the list receives one flag for both cases.
                lazyScope.locations(
                    servers,
                    busy || closing.value,
                    selectable,
                    query.value,
                    { query.value = it },
                    groups,
                    { server ->
                        // Ignore further picks once the sheet has started closing
                        if (!closing.value) {
                            // The flag is set before launching, so a second tap that arrives
                            // before the coroutine starts is already ignored.
                            closing.value = true
                            scope.launch { serverSheetConnect(sheetState, close, connect, server) }
                        }
                    }
                )
            }
        }
        // The list takes 78% of the available height, and imePadding keeps its end above the
        // on-screen keyboard while typing a query.
        LazyColumn(
            Modifier.fillMaxWidth().fillMaxHeight(0.78f).imePadding(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = listContent
        )
    }
}
