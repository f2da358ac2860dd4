/*
 * Builds the home screen's map view: a world map filling the screen, a status overlay near the
 * top, and a bottom stack above mapInset holding an optional traffic card and a glass connection
 * panel. HomeMapContent derives the routed flag and passes the rest of its inputs to
 * ConnectionMapHomeContent under shorter names. That function draws the status line, messages and
 * the connect or disconnect button. User actions leave only through the callbacks passed in,
 * except the world button, which goes through a local flag (showLocations) that a LaunchedEffect
 * turns into an openServers call.
 */
package com.bradevel.android

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The map, the protection status near the top while the tunnel is settled, and above mapInset the
 * traffic card while the tunnel is in use and the connection panel.
 */
@Composable
internal fun BoxWithConstraintsScope.HomeMapContent(
    mapInset: Dp,
    servers: List<MapServer>,
    state: ScreenState,
    selected: MapServer?,
    locationPhase: Boolean,
    tunnel: TunnelState,
    connected: Boolean,
    select: (String) -> Unit,
    vpnLocation: MapLocation?,
    mapColors: ColorScheme,
    mapError: String,
    manageDevices: () -> Unit,
    reload: () -> Unit,
    status: String,
    location: String,
    openServers: () -> Unit,
    connect: (JSONObject, Boolean) -> Unit,
    disconnect: () -> Unit,
) {
    // The map treats traffic as routed from the moment a connection starts, so Preparing and
    // Connecting count as well as an established connection.
    val routed = connected || tunnel.phase == Phase.Preparing || tunnel.phase == Phase.Connecting
    WorldMap(Modifier.fillMaxSize(), servers, state.origin, selected, routed, locationPhase, true, select)
    // Wrapping vpnLocation in updated state lets the status overlay read the latest exit location
    // through the same State object across recompositions.
    val vpnExit = rememberUpdatedState(vpnLocation)
    // Below the approximate-location chip, so the two do not overlap.
    AnimatedVisibility(locationPhase || connected, Modifier.align(Alignment.TopCenter).padding(top = 48.dp)) {
        // HomeMapStatusContent returns a content lambda, which is invoked here with the
        // AnimatedVisibility scope as its receiver.
        HomeMapStatusContent(connected, selected, state, this@HomeMapContent, mapInset.value, vpnExit)(this)
    }
    // The panel's world button sets showLocations; the effect hands that on to openServers.
    val showLocations = remember { mutableStateOf(false) }
    // The effect restarts whenever the flag changes. Clearing it before calling openServers lets
    // the next tap fire again; the restart caused by clearing it finds false and does nothing.
    LaunchedEffect(showLocations.value) {
        if (showLocations.value) {
            showLocations.value = false
            openServers()
        }
    }
    // Below 600dp of available height the traffic card uses its compact form, for example on a
    // 560dp-tall area.
    val compactTraffic = maxHeight < 600.dp
    // The bottom padding adds 12dp to mapInset, so with an 80dp inset the stack sits 92dp above
    // the bottom edge.
    Column(
        contentWidth(Modifier.align(Alignment.BottomCenter).padding(start = 12.dp, end = 12.dp, bottom = mapInset + 12.dp)),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The traffic card is hidden while in the location phase and shown otherwise.
        AnimatedVisibility(!locationPhase) { HomeMapTrafficContent(compactTraffic)(this) }
        GlassPanel(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.extraLarge) {
            // Arguments are mapped by position: mapError becomes message, locationPhase becomes
            // idle, status and location become title and detail, connected becomes isProtected,
            // and selected becomes target.
            ConnectionMapHomeContent(
                mapError, state, tunnel, locationPhase, manageDevices, status, location, mapColors, connected,
                servers, selected, reload, showLocations, select, connect, disconnect
            )
        }
    }
}

/**
 * Draws the connection panel's contents: a status line with a protection dot and location code,
 * pin and world buttons, an optional message, recovery buttons, and one main action button that
 * switches between connect and disconnect according to idle.
 */
@Composable
private fun ConnectionMapHomeContent(
    message: String,
    state: ScreenState,
    tunnel: TunnelState,
    idle: Boolean,
    manageDevices: () -> Unit,
    title: String,
    detail: String,
    colors: ColorScheme,
    isProtected: Boolean,
    servers: List<MapServer>,
    target: MapServer?,
    reload: () -> Unit,
    showLocations: MutableState<Boolean>,
    select: (String) -> Unit,
    connect: (JSONObject, Boolean) -> Unit,
    disconnect: () -> Unit,
) {
    Column(
        Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The status block animates whenever any of title, detail or the target's location
            // code changes, because all three are keyed together in the Triple.
            AnimatedContent(
                Triple(title,detail,target?.location?.code),
                modifier = Modifier.weight(1f),
                label = "VPN status",
            ) { (title,detail,code)->
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The dot uses the primary colour when protected and the error colour
                        // otherwise.
                        Surface(
                            Modifier.size(8.dp),
                            shape = CircleShape,
                            color = if (isProtected) colors.primary else colors.error,
                        ) {}
                        Text(title,fontWeight = FontWeight.Bold)
                        // The code chip appears only when the target has a non-null, non-empty
                        // location code.
                        code?.takeIf(String::isNotEmpty)?.let{Surface(shape = MaterialTheme.shapes.small,color=colors.surfaceContainerHighest){Text(it,Modifier.padding(horizontal=6.dp,vertical=1.dp),style=MaterialTheme.typography.labelSmall,fontWeight=FontWeight.Bold)}}
                    }
                    // A blank detail line is dropped entirely; a long one is cut to a single line
                    // with an ellipsis.
                    if (detail.isNotBlank()) Text(detail,maxLines=1,overflow=TextOverflow.Ellipsis,color=colors.onSurfaceVariant,style=MaterialTheme.typography.labelSmall)
                }
            }

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The pin pill appears only while idle with a target chosen, and tapping it calls
                // select with an empty string.
                AnimatedVisibility(visible = idle && target != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        PinPill(stringResource(R.string.pin),R.drawable.pin_24dp,true,true,{select("")})
                    }
                }
                IconButton({showLocations.value=true}){Icon(painterResource(R.drawable.world_24dp),stringResource(R.string.choose_location))}
            }
        }
        // The message is coloured as an error when either the screen state carries an error or the
        // tunnel is in the Error phase; otherwise it uses the muted colour.
        if (message.isNotBlank()) Text(
            message,
            color = if (state.error.isNotBlank() || tunnel.phase == Phase.Error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // The device-limit button stays visible while busy but is disabled until the busy state
        // ends.
        if (state.limitReached) TextButton(onClick = manageDevices,enabled=!state.busy){Text(stringResource(R.string.manage_devices))}
        // Reload is offered only when idle, the server list is empty and nothing is in progress.
        if (idle && servers.isEmpty() && !state.busy) TextButton(onClick=reload){Text(stringResource(R.string.reload))}
        // Connect is labelled with the target's name, or the fastest option when there is no
        // target. It is enabled only when idle, not busy and servers exist, so the fallback in its
        // handler always finds a server. Disconnect is disabled during the Disconnecting phase.
        AnimatedContent(idle, label = "Connection action") { showConnect ->
            if (showConnect) Button(
                // Without a chosen target the first server is used and flagged as an automatic pick.
                onClick = {target?.also{connect(it.data,false)}?:servers.firstOrNull()?.also{connect(it.data,true)}},
                Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = idle && !state.busy && servers.isNotEmpty(),
                shape = MaterialTheme.shapes.medium,
            ) { AnimatedContent(target, label = "Connect button target") { selected ->
                Text(selected?.let { stringResource(R.string.connect_location, it.name) } ?: stringResource(R.string.connect_fastest))
            } }
            else Button({disconnect()}, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !idle && tunnel.phase != Phase.Disconnecting,shape=MaterialTheme.shapes.medium,
            colors=ButtonDefaults.buttonColors(containerColor = colors.onSurface,contentColor = colors.surface)){Text(stringResource(R.string.disconnect))}
        }
    }
}
