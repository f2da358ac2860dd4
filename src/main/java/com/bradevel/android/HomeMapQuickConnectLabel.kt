/*
 * Renders the connect button's label as a composable slot taking a RowScope, with text that
 * depends on whether a server is targeted.
 */
package com.bradevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal class HomeMapQuickConnectLabel(
    private val target: MapServer?,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // A null target means no server is picked, so quick connect is offered.
        Text(text = stringResource(id = if (target == null) {
            R.string.ui_quick_connect
        } else {
            R.string.ui_connect
        }),)
    }
}
