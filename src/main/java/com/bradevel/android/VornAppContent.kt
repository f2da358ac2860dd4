/*
 * Builds the app's root Compose UI. VornApp collects the model's screen state and the tunnel
 * state, and holds the tab, section, selection, search query, expanded groups and pending device
 * removal as Compose state. It passes all of these to VornAppContent, which picks the Scaffold
 * body: a spinner while starting, the auth screen when signed out, and otherwise an animated
 * switch between the Home map, the Language screen and a list with Locations or Settings entries.
 * Child screens navigate only by writing to the shared tab and section states, and the body is
 * redrawn from those values. Connecting goes through Android's VPN consent first, and removing a
 * device waits for a confirmation dialog.
 */
package com.bradevel.android

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.json.JSONObject

/**
 * Bundles every value the page body needs and is rebuilt on each recomposition of VornApp. Its
 * MutableState fields are the same objects VornApp remembers, so writes through them reach the top
 * bar, the tab bar and the body alike.
 */
private class VornAppContent(
    val state: ScreenState,
    val showAccount: Boolean,
    val model: VornModel,
    val tabState: MutableState<String>,
    val sectionState: MutableState<String>,
    val tunnel: TunnelState,
    val servers: List<MapServer>,
    val selectionState: MutableState<String>,
    val connect: (JSONObject, Boolean) -> Unit,
    val selectable: Boolean,
    val queryState: MutableState<String>,
    val checkout: (String) -> Unit,
    val expanded: SnapshotStateMap<String, Boolean>,
    val confirmationState: MutableState<JSONObject?>
) {
    /**
     * Each branch applies the Scaffold's inner padding itself, because Home uses the top and
     * bottom parts separately while the other pages pad the whole box.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Branch order matters. Starting overrides everything, and a signed-out account gets the
        // auth screen next, so the tab pages are reached only when signed in.
        when {
            state.starting -> {
                Box(
                    Modifier.fillMaxSize().padding(padding),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator() }
            }

            !showAccount -> {
                AuthScreen(Modifier.padding(padding).imePadding(), state, model)
            }

            else -> {
                val tab = tabState.value
                val section = sectionState.value
                // The animation is keyed on the tab and section pair, so a change to either one
                // animates the whole page out and the new one in.
                AnimatedContent(
                    targetState = tab to section,
                    modifier = Modifier.fillMaxSize(),
                    transitionSpec = {
                        // Slide forward when moving to a later tab or into a section of the same tab.
                        val forward = if (targetState.first == initialState.first) {
                            // Within one tab, entering a section (a non-blank target) counts as
                            // forward and returning to the tab's root counts as back. For example,
                            // Settings to Settings/Devices slides forward.
                            targetState.second.isNotBlank()
                        } else {
                            // Between tabs, direction follows their order in tabs, and a name
                            // missing from that list has index -1, so it always reads as earlier.
                            // Going forward, the new page enters from the right by a twelfth of
                            // its width while the old one leaves to the left by a sixteenth; going
                            // back, both are mirrored.
                            tabs.indexOf(targetState.first) > tabs.indexOf(initialState.first)
                        }
                        val direction = if (forward) 1 else -1
                        (fadeIn(tween(230)) +
                            slideInHorizontally(tween(260)) { it * direction / 12 }) togetherWith
                            (fadeOut(tween(150)) +
                                slideOutHorizontally(tween(200)) { -it * direction / 16 })
                    },
                    label = "Screen transition"
                ) { (tab, section) ->
                    when {
                        // Home gets only the top inset as a modifier, and the bottom inset is
                        // handed to HomeMap as a plain value.
                        tab == "Home" -> {
                            HomeMap(
                                Modifier.padding(top = padding.calculateTopPadding()),
                                padding.calculateBottomPadding(),
                                state,
                                tunnel,
                                servers,
                                selectionState.value,
                                { selectionState.value = it },
                                connect,
                                disconnectAction(model),
                                vpnLocationAction(model),
                                {
                                    // This jumps straight from Home to Settings/Devices and asks
                                    // the model for the device list. Because the tab changes, the
                                    // transition treats it as a tab move, not as entering a
                                    // section.
                                    tabState.value = "Settings"
                                    sectionState.value = "Devices"
                                    model.devices()
                                },
                                reloadAction(model)
                            )
                        }

                        // This check must come before the else branch, which would otherwise
                        // render Language as an ordinary settings section in the shared list.
                        tab == "Settings" && section == "Language" -> {
                            LanguageScreen(
                                Modifier.fillMaxSize().padding(padding).imePadding()
                            )
                        }

                        else -> {
                            // Locations and every Settings section other than Language share one
                            // scrolling list, topped by an optional status item.
                            LazyColumn(
                                Modifier.fillMaxSize().padding(padding).imePadding(),
                                contentPadding = pagePadding,
                                verticalArrangement = gaps,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The status item appears only while there is something to report:
                                // a request in progress, an error, a notice or the device limit.
                                if (state.busy || state.error.isNotBlank() || state.notice.isNotBlank() || state.limitReached) {
                                    item { DevicesItem(state, tabState, sectionState, model) }
                                }
                                // Any tab that is neither Home nor Locations, including an unknown
                                // name, falls through to the settings list.
                                if (tab == "Locations") {
                                    locations(
                                        servers,
                                        state.busy,
                                        selectable,
                                        queryState.value,
                                        { queryState.value = it },
                                        expanded
                                    ) {
                                        // Picking a location stores its id as the selection,
                                        // switches to Home and connects to it, with quick set to
                                        // false.
                                        selectionState.value = it.id
                                        tabState.value = "Home"
                                        connect(it.data, false)
                                    }
                                } else {
                                    settings(
                                        state,
                                        section,
                                        model,
                                        { sectionState.value = it },
                                        checkout
                                    ) {
                                        // Removal is not done here. Storing the device only opens
                                        // the confirmation dialog that VornApp draws.
                                        confirmationState.value = it
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The app's root: theme with the reveal transition, top bar, tab bar for a signed-in account, the
 * current page, and the device-removal confirmation.
 */
@Composable
fun VornApp(activity: ComponentActivity, model: VornModel) {
    // Both flows are collected only while the lifecycle is at least started, so the values read
    // here are the latest ones while the UI is visible.
    val state by model.state.collectAsStateWithLifecycle()
    val tunnel by VornTunnel.state.collectAsStateWithLifecycle()
    // Tab, section, selection and query survive configuration changes and process recreation
    // through rememberSaveable. The pending confirmation and the expanded groups use plain
    // remember and reset.
    val tab = rememberSaveable { mutableStateOf("Home") }
    val section = rememberSaveable { mutableStateOf("") }
    val selection = rememberSaveable { mutableStateOf("") }
    val query = rememberSaveable { mutableStateOf("") }
    val confirmation = remember { mutableStateOf<JSONObject?>(null) }
    val expanded = remember { mutableStateMapOf<String, Boolean>() }
    // Kept at this level so it outlives recompositions of the top bar; it is passed only to
    // AppTopBar.
    val themeButtonCenter = remember { mutableStateOf(Offset.Zero) }
    val showAccount = state.signedIn
    // Recomputed only when the server list or the location map changes. A server whose _id has no
    // location gets an empty MapLocation rather than being dropped.
    val servers = remember(state.servers, state.serverLocations) {
        state.servers.map { MapServer(it, state.serverLocations[value(it, "_id")] ?: MapLocation()) }
    }
    // Locations can be picked only in the Disconnected or Error phase.
    val selectable = tunnel.phase == Phase.Disconnected || tunnel.phase == Phase.Error
    // Android asks the user once to allow the VPN; the connection starts when they do.
    val consentFor = remember { mutableStateOf<Pair<JSONObject, Boolean>?>(null) }
    // The result applies to whatever server was stashed in consentFor, and a refused or cancelled
    // consent drops that server without connecting.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        consentFor.value?.let { (server, quick) -> if (result.resultCode == Activity.RESULT_OK) model.connect(server, quick) }
        // Cleared on every result, so a later consent cannot act on an older request.
        consentFor.value = null
    }
    // VpnService.prepare returns null once the app already holds VPN permission, and in that case
    // the model connects at once. Otherwise the returned intent is launched, and the connection
    // waits for the result handler above.
    val connect: (JSONObject, Boolean) -> Unit = { server, quick ->
        val request = VpnService.prepare(activity)
        if (request == null) model.connect(server, quick) else {
            // Stored before launching, because the result callback receives only the activity
            // result and not the server.
            consentFor.value = server to quick
            consent.launch(request)
        }
    }
    // Opens the URL in another app. If no app can handle it, the exception is swallowed and
    // nothing happens.
    val checkout: (String) -> Unit = { url ->
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
        }
    }
    // Signing out returns to Home, so the next sign-in does not land inside a Settings section.
    LaunchedEffect(state.signedIn) {
        // The effect restarts only when signedIn flips. Signing in calls updateOrigin, and signing
        // out resets the tab to Home with no section.
        if (state.signedIn) model.updateOrigin() else {
            tab.value = "Home"
            section.value = ""
        }
    }
    // System follows the device setting, and any value other than Dark or System gives the light
    // scheme.
    val dark = state.theme == "Dark" || (state.theme == "System" && isSystemInDarkTheme())
    // Everything inside reads darkTheme, the value ThemeTransition hands to its content, rather
    // than dark.
    ThemeTransition(activity.window, dark) { darkTheme ->
        MaterialTheme(colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme(), typography = interTypography) {
            GlassScene {
                Scaffold(
                    topBar = { AppTopBar(showAccount, tab, section, model, state, LocalThemeReveal.current, darkTheme, themeButtonCenter) },
                    bottomBar = {
                        if (showAccount) NavigationBar {
                            // One item per entry in tabs. Tapping a tab, even the current one,
                            // clears the section so the tab opens at its root.
                            for (name in tabs) {
                                NavigationBarItem(
                                    selected = tab.value == name,
                                    onClick = {
                                        tab.value = name
                                        section.value = ""
                                    },
                                    icon = {
                                        Icon(
                                            when (name) {
                                                "Home" -> Icons.Default.Home
                                                "Locations" -> Icons.Default.LocationOn
                                                else -> Icons.Default.Settings
                                            },
                                            null
                                        )
                                    },
                                    label = { Text(stringResource(tabTitle(name))) }
                                )
                            }
                        }
                    }
                ) { padding ->
                    VornAppContent(
                        state, showAccount, model, tab, section, tunnel, servers, selection, connect,
                        selectable, query, checkout, expanded, confirmation
                    )(padding)
                }
            }
            // The dialog is drawn inside the theme but outside the Scaffold, and shows whenever a
            // device is pending. Every button and every dismissal clears the pending device, only
            // the confirm button calls model.remove, and the hint text depends on the device's
            // current flag.
            confirmation.value?.let { device ->
                AlertDialog(
                    onDismissRequest = { confirmation.value = null },
                    confirmButton = {
                        TextButton({
                            confirmation.value = null
                            model.remove(device)
                        }) { Text(stringResource(R.string.ui_remove)) }
                    },
                    dismissButton = {
                        TextButton({ confirmation.value = null }) { Text(stringResource(R.string.ui_keep_device)) }
                    },
                    title = { Text(stringResource(R.string.ui_remove_question)) },
                    text = {
                        Text(stringResource(if (device.optBoolean("current")) R.string.ui_remove_current_hint else R.string.ui_remove_other_hint))
                    }
                )
            }
        }
    }
}

/** The default type scale set in Inter. */
private val interTypography: Typography = run {
    // Each of the fifteen default styles keeps its size, weight and spacing, and only its font
    // family is replaced.
    val family = FontFamily(Font(R.font.inter))
    fun TextStyle.inter() = copy(fontFamily = family)
    // The default Typography is the receiver, so each name below reads a default style. These are
    // passed by position, so their order must match Typography's parameter order.
    with(Typography()) {
        Typography(
            displayLarge.inter(), displayMedium.inter(), displaySmall.inter(),
            headlineLarge.inter(), headlineMedium.inter(), headlineSmall.inter(),
            titleLarge.inter(), titleMedium.inter(), titleSmall.inter(),
            bodyLarge.inter(), bodyMedium.inter(), bodySmall.inter(),
            labelLarge.inter(), labelMedium.inter(), labelSmall.inter()
        )
    }
}
