package com.bradevel.android

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.json.JSONObject

/**
 * Bundles screen state, tab, section and selection holders, and callbacks so invoke can render the
 * right page inside the scaffold padding.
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
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Branch order matters: the startup spinner wins over the sign-in screen, and tabs show
        // only once an account is shown.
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
                // Tab and section are read together as one target, and the content lambda
                // destructures the pair, so outgoing content keeps its own tab and section during
                // the animation.
                val tab = tabState.value
                val section = sectionState.value
                // With a 1080 px width moving forward, new content enters from 90 px right and old
                // content leaves to -67 px. Integer division truncates toward zero.
                AnimatedContent(
                    targetState = tab to section,
                    modifier = Modifier.fillMaxSize(),
                    transitionSpec = {
                        // Slide forward when moving to a later tab or into a section of the same tab.
                        val forward = if (targetState.first == initialState.first) {
                            // Within one tab, entering a non-blank section slides forward and
                            // returning to a blank section slides back.
                            targetState.second.isNotBlank()
                        } else {
                            // A tab missing from tabs has index -1, so it counts as the earliest
                            // tab.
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
                                model::reconnect,
                                model::select,
                                {
                                    // Jumps straight to the Devices section of Settings and
                                    // requests the device list.
                                    tabState.value = "Settings"
                                    sectionState.value = "Devices"
                                    model.devices()
                                },
                                model::disconnect
                            )
                        }

                        // Language uses its own full-screen layout instead of the shared list.
                        tab == "Settings" && section == "Language" -> {
                            LanguageScreen(
                                Modifier.fillMaxSize().padding(padding).imePadding()
                            )
                        }

                        else -> {
                            LazyColumn(
                                Modifier.fillMaxSize().padding(padding).imePadding(),
                                contentPadding = pagePadding,
                                verticalArrangement = gaps,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The banner item is added only when there is something to report.
                                if (state.busy || state.error.isNotBlank() || state.notice.isNotBlank() || state.limitReached) {
                                    item { StatusBanner(state, tabState, sectionState, model) }
                                }
                                if (tab == "Locations") {
                                    locations(
                                        this,
                                        servers,
                                        state.busy,
                                        selectable,
                                        queryState.value,
                                        { queryState.value = it },
                                        expanded
                                    ) {
                                        // Selection is set before switching to Home so the map
                                        // shows the chosen server when the connection starts.
                                        selectionState.value = it.id
                                        tabState.value = "Home"
                                        connect(it.data, false)
                                    }
                                } else {
                                    settings(
                                        this,
                                        state,
                                        section,
                                        model,
                                        { sectionState.value = it },
                                        checkout
                                    ) {
                                        // The object from a settings item is stored in
                                        // confirmationState.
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
