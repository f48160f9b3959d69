/*
 * Renders AboutScreen for a navigation entry, and wires its third argument to navigate to
 * "update".
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.AboutScreen

internal class AboutDestination(private val vm: AppViewModel, private val back: () -> Unit, private val go: (String) -> Unit) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // remember keyed on go reuses one lambda across recompositions and replaces it only when
        // go changes.
        AboutScreen(vm, back, remember(go) { { go("update") } })
    }
}
