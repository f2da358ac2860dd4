package com.bradevel.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

internal suspend fun CoroutineScope.updateGeographyFor(model: VornModel, servers: List<JSONObject>) {
    // With duplicate ids, the last server's entry wins.
    val initial = servers.associate { it.value("_id") to model.geography.local(it) }
    // Every server gets a local location before any lookup finishes.
    model.mutable.update { it.copy(serverLocations = initial) }
    // At most four server location lookups run at once.
    val gate = Semaphore(4)
    servers.forEach { server ->
        launch {
            val id = server.value("_id"); val initialLocation = initial.getValue(id)
            val location = gate.withPermit { model.geography.serverLocation(server, initialLocation) }
            // Only apply the result if it changed and the same server list is still shown to a signed-in user.
            if (location != initialLocation && model.state.value.signedIn && model.state.value.servers === servers)
                // Merges into the current map, not initial, so results applied by other lookups
                // meanwhile are kept.
                model.mutable.update { it.copy(serverLocations = it.serverLocations + (id to location)) }
        }
    }
}
