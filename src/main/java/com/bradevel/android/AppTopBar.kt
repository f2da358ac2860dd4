/*
 * Builds a transparent Material 3 top app bar whose title and navigation icon come from helper
 * composables, with an optional account button and a theme toggle. The theme button stores its own
 * centre, in root coordinates, into themeButtonCenter each time it is laid out. On click it copies
 * that point into themeReveal.origin, marks the reveal as running and asks the model for the
 * opposite theme. The button stays disabled while the reveal runs, so another click cannot start
 * it again midway.
 */
package com.bradevel.android

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

@Composable
fun AppTopBar(
    showAccount: Boolean,
    tab:         MutableState<String>,
    section:     MutableState<String>,
    model:       VornModel,
    state:       ScreenState,
    themeReveal: ThemeRevealState,
    darkTheme:   Boolean,
    themeButtonCenter: MutableState<Offset>,
) {
    TopAppBar(
        title = {
            appBarTitle(showAccount, tab, section)
        },

        navigationIcon = {
            appBarNavigationIcon(section, model, tab)
        },

        actions = {
            if (showAccount && tab.value == "Locations") {
                // The account button shows only on the "Locations" tab when showAccount is true,
                // and is disabled while the screen state is busy.
                IconButton(onClick = accountOnClick(model), enabled = !state.busy) {
                    accountIcon()
                }
            }

            IconButton(
                onClick = {
                    // Start the theme reveal animation from the button's centre
                    themeReveal.origin = themeButtonCenter.value
                    themeReveal.running = true
                    model.theme(if (darkTheme) "Light" else "Dark")
                },
                modifier = Modifier.onGloballyPositioned { coordinates ->
                    themeButtonCenter.value = coordinates.boundsInRoot().center
                },
                enabled = !themeReveal.running,
            ) {
                // Dark theme shows the moon icon and light theme the sun; the description names
                // the theme a click switches to.
                Icon(
                    painter = painterResource(if (darkTheme) R.drawable.ic_moon else R.drawable.ic_sun),
                    contentDescription = stringResource(if (darkTheme) R.string.ui_light else R.string.ui_dark),
                )
            }
        },

        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
        ),
    )
}
