/*
 * Renders the VPN home map and its server picker. HomeMap works out the highlighted server, status
 * text, location text and error from the tunnel phase and the user's selection. While connected,
 * it fetches the exit location. It passes all of this to HomeMapContent and opens ServerSheet on
 * request. WorldMap draws land loaded by readLand three times side by side, so that panning across
 * the ±180° seam wraps. On top it draws server dots and an animated curved route from user to
 * server. It moves a MapCamera through auto-framing, pan and pinch gestures, and zoom buttons, and
 * cancels any running camera animation before starting a new one. project places every point in
 * one shared unit space that the land path, markers and camera all use.
 */
package com.bradevel.android

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import dev.chrisbanes.haze.hazeSource
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Pinch zoom is clamped into MIN_ZOOM..MAX_ZOOM, and each zoom button is disabled once camera.zoom
 * reaches its bound.
 */
internal const val MAX_ZOOM = 7f
internal const val MIN_ZOOM = 1.55f

@Composable
fun HomeMap(
    modifier: Modifier,
    mapInset: Dp,
    state: ScreenState,
    tunnel: TunnelState,
    servers: List<MapServer>,
    selection: String,
    select: (String) -> Unit,
    connect: (JSONObject, Boolean) -> Unit,
    disconnect: () -> Unit,
    lookupVpnLocation: suspend () -> MapLocation?,
    manageDevices: () -> Unit,
    reload: () -> Unit
) {
    // Saveable, so an open server sheet stays open when the activity is recreated.
    var serversOpen by rememberSaveable { mutableStateOf(false) }
    // With no tunnel up, or after a failure, the user's pending selection decides which server is
    // shown; otherwise the tunnel's own server does.
    val locationPhase = tunnel.phase in listOf(Phase.Disconnected, Phase.Error)
    val activeServerId = if (locationPhase) selection else tunnel.serverId
    // Null when the id matches no server, for example when the list is empty or nothing is
    // selected yet.
    val selected = servers.firstOrNull { it.id == activeServerId }

    val connected = tunnel.phase == Phase.Connected
    // Looks up the exit location of the current tunnel, up to three attempts.
    // Keyed by server so a new tunnel does not reuse an old result.
    val vpnLocation by produceState<MapLocation?>(null, connected, tunnel.serverId) {
        // Resetting on every key change hides the previous tunnel's location while a new lookup
        // runs, and clears it after disconnect.
        value = null
        if (!connected) return@produceState
        repeat(3) { attempt ->
            value = lookupVpnLocation()
            // Only the first non-null result is kept. Delays fall between attempts only, so a
            // lookup that keeps failing waits 1.2 s twice and leaves the value null.
            if (value != null) return@produceState
            if (attempt < 2) delay(1_200L)
        }
    }
    val status = when (tunnel.phase) {
        // While disconnected, the status shows the selected location label, then the server name
        // if the label is blank, then the automatic-location text if no server is selected.
        Phase.Disconnected -> selected?.location?.label?.ifBlank { selected.name }
            ?: stringResource(R.string.vpn_automatic_location)
        Phase.Preparing, Phase.Connecting -> stringResource(R.string.ui_connecting)
        Phase.Connected -> stringResource(R.string.ui_connected)
        Phase.Disconnecting -> stringResource(R.string.ui_disconnecting)
        Phase.Error -> stringResource(R.string.ui_connection_failed)
    }
    // Empty while no tunnel is active. Otherwise it is the selected server's label, falling back
    // to the tunnel's location when that label is missing or blank.
    val location = if (locationPhase) "" else selected?.location?.label.orEmpty().ifBlank { tunnel.location }
    // Priority: screen error, then tunnel message, then the no-locations text. The last applies
    // only when the list is empty, nothing is loading and no tunnel is active.
    val mapError = state.error.ifBlank { tunnel.message }.ifBlank {
        if (servers.isEmpty() && !state.busy && locationPhase) stringResource(R.string.ui_no_locations) else ""
    }
    val mapColors = MaterialTheme.colorScheme
    BoxWithConstraints(modifier.fillMaxSize()) {
        HomeMapContent(
            mapInset, servers, state, selected, locationPhase, tunnel, connected, select, vpnLocation,
            mapColors, mapError, manageDevices, reload, status, location, { serversOpen = true }, connect, disconnect
        )
    }
    if (serversOpen) {
        // Dismissing only clears serversOpen, which removes the sheet from composition.
        val dismiss = remember(serversOpen) { { serversOpen = false }  }
        // Picking a server in the sheet records it as the selection before connecting with its
        // data.
        val connectServer = remember(select, connect) { { server: MapServer ->
            select(server.id)
            connect(server.data, false)
        } }
        // locationPhase is passed as selectable, so the sheet reports whether a new location may
        // be chosen right now.
        ServerSheet(servers, state.busy, locationPhase, dismiss, connectServer)
    }
}

@Composable
internal fun ProtectionStatus(location: MapLocation?, isProtected: Boolean, compact: Boolean) {
    val colors = MaterialTheme.colorScheme
    // A blank code falls back to the stored country name. Otherwise the code is used as a region
    // and localized for the first configured locale; for example, "DE" gives "Germany" in English.
    val country = location?.let {
        if (it.code.isBlank()) it.country
        else Locale("", it.code).getDisplayCountry(LocalConfiguration.current.locales[0])
    }
    // Blank parts are dropped before joining. If both country and IP are blank, detail is empty
    // and the panel below is not shown.
    val detail = listOfNotNull(country?.ifBlank { null }, location?.publicIp?.ifBlank { null })
        .joinToString(" · ")
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Compact mode leaves out the lock icon and uses the smaller title style.
        if (!compact) {
            if (isProtected) Icon(Icons.Default.Lock, null, Modifier.size(30.dp), colors.primary)
            else Icon(painterResource(R.drawable.ic_unlocked), null, Modifier.size(30.dp), colors.error)
        }
        // The polite live region lets screen readers announce when protection status changes.
        Text(
            stringResource(if (isProtected) R.string.vpn_protected else R.string.vpn_unprotected),
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            color = colors.onBackground,
            textAlign = TextAlign.Center,
            style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge
        )
        // The detail panel appears only when at least one of country or IP is known.
        if (detail.isNotBlank()) {
            GlassPanel(shape = MaterialTheme.shapes.medium) {
                Text(
                    detail,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ServerSheet(
    servers: List<MapServer>, busy: Boolean, selectable: Boolean,
    close: () -> Unit, connect: (MapServer) -> Unit
) {
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Only the search query survives recreation. The expanded rows and the pending-disconnect flag
    // reset each time the sheet leaves composition.
    val query = rememberSaveable { mutableStateOf("") }
    val expanded = remember { mutableStateMapOf<String, Boolean>() }
    val disconnectPending = remember { mutableStateOf(false) }

    // ServerSheetContent(...) yields something that is called at once with the trailing (), inside
    // GlassScene.
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = sheetState,
        shape = MaterialTheme.shapes.extraLarge,
        containerColor = MaterialTheme.colorScheme.surfaceContainer
    ) { GlassScene { ServerSheetContent(selectable, servers, busy, query, scope, sheetState, close, connect, expanded, disconnectPending)() } }
}

@Composable
fun CountryFlag(code: String) {
    // Only these sixteen upper-case codes have bundled artwork. The match is case-sensitive, so
    // "de" falls through to the pin branch below.
    val flag = when (code) {
        "AU" -> R.drawable.flag_au
        "CA" -> R.drawable.flag_ca
        "CH" -> R.drawable.flag_ch
        "DE" -> R.drawable.flag_de
        "FI" -> R.drawable.flag_fi
        "FR" -> R.drawable.flag_fr
        "GB" -> R.drawable.flag_gb
        "JP" -> R.drawable.flag_jp
        "NL" -> R.drawable.flag_nl
        "PL" -> R.drawable.flag_pl
        "RU" -> R.drawable.flag_ru
        "SE" -> R.drawable.flag_se
        "SG" -> R.drawable.flag_sg
        "TR" -> R.drawable.flag_tr
        "UA" -> R.drawable.flag_ua
        "US" -> R.drawable.flag_us
        else -> null
    }
    val shape = RoundedCornerShape(4.dp)
    // All three branches share this 28×20 dp clipped box, so rows line up whichever kind of flag
    // appears.
    val flagModifier = Modifier.size(28.dp, 20.dp).clip(shape)
    if (flag != null) {
        // Unspecified tint keeps the flag's own colours.
        Icon(
            painterResource(flag), null,
            modifier = flagModifier,
            tint = Color.Unspecified
        )
    } else if (code.length == 2 && code.all { it in 'A'..'Z' }) {
        // Codes without bundled artwork fall back to the regional-indicator emoji.
        val emoji = code.map { Character.toChars(0x1F1E6 - 'A'.code + it.code).concatToString() }.joinToString("")
        // The emoji above offsets each letter from U+1F1E6. For "BR", B gives U+1F1E7 and R gives
        // U+1F1F7, and the pair shows as one flag where the font supports it.
        Box(modifier = flagModifier, contentAlignment = Alignment.Center) {
            // The emoji carries no semantics, so accessibility services skip it.
            Text(emoji, modifier = Modifier.clearAndSetSemantics { }, style = MaterialTheme.typography.titleMedium)
        }
    } else {
        // Blank, lower-case or non-two-letter codes get a generic location pin.
        Box(
            modifier = flagModifier,
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.LocationOn, null, Modifier.size(18.dp), MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

// World map with server markers and the route from the user to the selected server.
@Composable
internal fun WorldMap(
    modifier: Modifier,
    servers: List<MapServer>,
    origin: MapLocation?,
    server: MapServer?,
    routed: Boolean,
    selectable: Boolean,
    approximate: Boolean,
    select: (String) -> Unit
) {
    val context = LocalContext.current
    // The asset is parsed once per context, off the main thread. Until it loads, land is null and
    // the map shows only the background, markers and route.
    val land by produceState<Path?>(null, context) {
        value = withContext(Dispatchers.IO) { readLand(context) }
    }
    val userPoint = origin?.point?.let(::project)
    val serverPoint = server?.location?.point?.let(::project)
    var viewport by remember { mutableStateOf(Size.Zero) }
    // The camera center is in project's unit space, where one world width is 1.0.
    var camera by remember { mutableStateOf(MapCamera()) }
    // Makes the first framing snap into place; later reframes animate.
    var initialized by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    var cameraMove by remember { mutableStateOf<Job?>(null) }

    // Cancelling the running move first keeps two animations from writing camera at the same time.
    fun moveCamera(destination: MapCamera) {
        cameraMove?.cancel()
        val target = destination.bounded(viewport)
        val start = camera
        // Animate across a duplicate-world seam along the shorter horizontal path.
        val longitudeDelta = target.center - start.center
        // rint removes whole-world turns. For example, going from x 0.95 to 0.05 gives a delta of
        // -0.9; rint(-0.9) is -1, so the move is +0.1 across the seam instead of 0.9 the other
        // way.
        val shortestLongitude = Offset(
            longitudeDelta.x - Math.rint(longitudeDelta.x.toDouble()).toFloat(),
            longitudeDelta.y
        )
        cameraMove = scope.launch {
            // Over 310 ms, center and zoom are interpolated linearly under easing, and each frame
            // is bounded to the viewport.
            animate(0f, 1f, animationSpec = tween(310, easing = FastOutSlowInEasing)) { value, _ ->
                camera = MapCamera(
                    start.center + shortestLongitude * value,
                    start.zoom + (target.zoom - start.zoom) * value
                ).bounded(viewport)
            }
            // Setting the exact target after the animation removes interpolation drift. After a
            // seam crossing, it lands on the same view one world copy over.
            camera = target
        }
    }

    // Reframes whenever either point or the viewport changes. Framing needs a measured size, so
    // nothing happens before the first onSizeChanged.
    LaunchedEffect(userPoint, serverPoint, viewport) {
        if (viewport == Size.Zero) return@LaunchedEffect
        val framed = MapCamera.frame(userPoint, serverPoint, viewport)
        if (initialized) moveCamera(framed)
        else {
            camera = framed.bounded(viewport)
            initialized = true
        }
    }
    // Route progress from 0 to 1 controls how much of the curve is drawn.
    val route = remember { Animatable(0f) }
    LaunchedEffect(routed, server?.id, userPoint, serverPoint) {
        // Snapping to 0 on every key change makes each new route grow again from the user. When
        // not routed, or when a point is missing, it stays 0 and nothing is drawn.
        route.snapTo(0f)
        if (!routed || userPoint == null || serverPoint == null) return@LaunchedEffect
        route.animateTo(1f, tween(470, easing = FastOutSlowInEasing))
    }
    val glassState = LocalGlassState.current
    // Pairs each server with its projected point. Servers without a point get no dot and cannot be
    // tapped.
    val nodes = remember(servers) { servers.mapNotNull { node -> node.location.point?.let { node to project(it) } } }
    val colors = MaterialTheme.colorScheme
    Box(
        modifier
            .onSizeChanged { viewport = Size(it.width.toFloat(), it.height.toFloat()) }
            .clip(RectangleShape)
        ,
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(
            Modifier
                // The map is the blur source for the glass panels drawn above it.
                .matchParentSize()
                .then(glassState?.let { Modifier.hazeSource(it, zIndex = 1f) } ?: Modifier)
                .background(colors.background)
                .semantics {
                    contentDescription = "World map. Choose a server on the map or in Locations."
                }
                .pointerInput(Unit) {
                    // Drag pans the map, pinch zooms it.
                    detectTransformGestures { _, pan, zoomChange, _ ->
                        cameraMove?.cancel()
                        cameraMove = null
                        val area = size.toSize()
                        // Zoom is applied first. Dividing the pixel pan by the new scale turns it
                        // into unit distance: at a scale of 1000 px per world, a 50 px drag moves
                        // the center 0.05. Subtracting makes the content follow the finger.
                        val zoomed = camera.copy(
                            zoom = (camera.zoom * zoomChange).coerceIn(MIN_ZOOM, MAX_ZOOM)
                        )
                        camera = zoomed.copy(
                            center = zoomed.center - pan / zoomed.scale(area)
                        ).bounded(area)
                    }
                }
                .pointerInput(nodes, selectable) {
                    // The handler restarts when nodes or selectable change. A tap selects the
                    // nearest dot on screen, but only if it lies within 24 dp.
                    detectTapGestures { tap ->
                        if (selectable) {
                            nodes.minByOrNull {
                                (camera.screen(it.second, size.toSize()) - tap).getDistance()
                            }?.takeIf {
                                (camera.screen(it.second, size.toSize()) - tap).getDistance() <= 24.dp.toPx()
                            }?.let { select(it.first.id) }
                        }
                    }
                }
        ) {
            // Scale is in pixels per unit of world width; the land path is drawn in unit
            // coordinates and scaled up by it.
            val scale = camera.scale(size)
            val anchor = MapCamera.anchor(size)
            // Copies at -1, 0 and +1 world widths make land visible on both sides of the seam.
            // Each copy's origin is the anchor minus the camera center times scale.
            for (copy in -1..1) {
                translate(
                    anchor.x + (copy - camera.center.x) * scale,
                    anchor.y - camera.center.y * scale
                ) {
                    scale(scale, scale, Offset.Zero) {
                        land?.let { drawPath(it, colors.outlineVariant) }
                    }
                }
            }
            val user = userPoint?.let { camera.screen(it, size) }
            val node = serverPoint?.let { camera.screen(it, size) }
            // The route is drawn only after its animation has started and both endpoints are on
            // screen.
            if (routed && user != null && node != null && route.value > 0f) {
                // Start from the copy of the user point nearest in longitude.
                val wrappedUser = user + Offset(Math.rint(((node.x - user.x) / scale).toDouble()).toFloat() * scale, 0f)
                // For example, if the node lies 0.8 world widths right of the user, rint gives 1.
                // The user is shifted one world right, and the curve then runs 0.2 widths left.
                val fullCurve = Path().apply {
                    moveTo(wrappedUser.x, wrappedUser.y)
                    val control = (wrappedUser + node) / 2f
                    // The control point rises by 22% of the chord, with the chord capped at 360
                    // dp. The rise is therefore at most 79.2 dp, so long routes stop arching
                    // higher.
                    val lift = minOf((node - wrappedUser).getDistance(), 360.dp.toPx()) * 0.22f
                    quadraticTo(control.x, control.y - lift, node.x, node.y)
                }
                // A full curve is drawn directly. Otherwise getSegment copies the first
                // route.value fraction of its length into a new path that starts with a move.
                val curve = if (route.value >= 1f) fullCurve else Path().also {
                    val measure = PathMeasure()
                    measure.setPath(fullCurve, false)
                    measure.getSegment(0f, measure.length * route.value, it, true)
                }
                drawPath(
                    curve,
                    colors.primary,
                    style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
                )
            }
            // Server dots are drawn after the route, and the user and selected server markers
            // last, so halos sit on top.
            for ((_, point) in nodes) {
                drawCircle(colors.onSurfaceVariant, 4.dp.toPx(), camera.screen(point, size))
            }
            if (user != null) {
                drawCircle(colors.onSurfaceVariant.copy(alpha = .12f), 12.dp.toPx(), user)
                drawCircle(colors.onSurfaceVariant, 5.dp.toPx(), user)
            }
            if (node != null) {
                drawCircle(colors.primary.copy(alpha = .24f), 12.dp.toPx(), node)
                drawCircle(colors.primary, 6.dp.toPx(), node)
            }
        }
        // The chip appears only for an approximate origin while location selection is off. Tapping
        // it reframes the user and server points.
        if (approximate && !selectable && origin != null && userPoint != null) {
            val label = if (origin.label.isBlank()) "You" else "You · ${origin.label}"
            AssistChip(
                onClick = {
                    moveCamera(MapCamera.frame(userPoint, serverPoint, viewport))
                },
                label = { Text(label, overflow = TextOverflow.Ellipsis, maxLines = 1) },
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 12.dp, top = 6.dp, end = 72.dp)
                    .widthIn(max = 250.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .glass()
                ,
                leadingIcon = { Icon(Icons.Default.LocationOn, stringResource(R.string.ui_approximate), tint = colors.tertiary) },
                shape = MaterialTheme.shapes.medium,
                colors = AssistChipDefaults.assistChipColors(containerColor = Color.Transparent),
                border = null
            )
        }
        GlassPanel(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp)
            ,
            shape = MaterialTheme.shapes.large
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Each step multiplies or divides zoom by 1.35 and clamps it: from 1.55 it goes to
                // about 2.09, and from 6 it stops at 7.
                ZoomButton("+", stringResource(R.string.ui_zoom_in), camera.zoom < MAX_ZOOM) {
                    moveCamera(camera.copy(zoom = (camera.zoom * 1.35f).coerceAtMost(MAX_ZOOM)))
                }
                ZoomButton("−", stringResource(R.string.ui_zoom_out), camera.zoom > MIN_ZOOM) {
                    moveCamera(camera.copy(zoom = (camera.zoom / 1.35f).coerceAtLeast(MIN_ZOOM)))
                }
                // Recenters by framing the user and server again, the same framing used on first
                // layout.
                IconButton(
                    onClick = {
                        moveCamera(MapCamera.frame(userPoint, serverPoint, viewport))
                    }
                ) { RecenterIcon() }
            }
        }
    }
}

@Composable
private fun ZoomButton(symbol: String, description: String, enabled: Boolean, onClick: () -> Unit) {
    // Sets description as the button's content description, so the button is announced by it as
    // well as by the symbol text.
    IconButton(
        onClick = onClick,
        modifier = Modifier.semantics(mergeDescendants = false) { contentDescription = description },
        enabled = enabled
    ) {
        Text(symbol, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * An equirectangular mapping into unit space: longitude -180..180 maps to x 0..1, and latitude
 * 90..-90 maps to y 0..0.5. The same divisor on both axes keeps a 2:1 shape; for example, latitude
 * 0 and longitude 0 give (0.5, 0.25).
 */
private fun project(point: MapPoint): Offset {
    return Offset(
        ((point.longitude + 180.0) / 360.0).toFloat(),
        ((90.0 - point.latitude) / 360.0).toFloat()
    )
}

@Throws(IOException::class, JSONException::class)
internal fun readLand(context: Context): Path {
    // Reads the whole asset into memory; use closes the reader even if reading throws.
    val text = context.assets.open("world-land.geojson").bufferedReader().use { it.readText() }
    val root = JSONObject(text)
    val land = Path()
    fun addRing(ring: JSONArray) {
        for (index in 0 until ring.length()) {
            // GeoJSON positions are [longitude, latitude], so index 1 is passed to MapPoint first
            // and index 0 second.
            val coordinate = ring.getJSONArray(index)
            val point = project(
                MapPoint(
                    coordinate.getDouble(1),
                    coordinate.getDouble(0)
                )
            )
            // Each ring starts a new subpath and is closed after its last position.
            if (index == 0) land.moveTo(point.x, point.y)
            else land.lineTo(point.x, point.y)
        }
        land.close()
    }
    val featureList = root.getJSONArray("features")
    for (cursor in 0 until featureList.length()) {
        val geometry = featureList.getJSONObject(cursor).getJSONObject("geometry")
        val coordinates = geometry.getJSONArray("coordinates")
        // Only the outer ring, at index 0, of each polygon is added; inner rings are not read. Any
        // other geometry type is skipped.
        when (geometry.getString("type")) {
            "Polygon" -> addRing(coordinates.getJSONArray(0))
            "MultiPolygon" -> for (polygon in 0 until coordinates.length()) addRing(coordinates.getJSONArray(polygon).getJSONArray(0))
        }
    }
    // All land comes back as one Path, which WorldMap draws with a plain fill in outlineVariant.
    return land
}
