/*
 * Renders AiAdScreen for a navigation entry, and wires its third argument to navigate to
 * "pay_buy".
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.AiAdScreen

internal class AiAdDestination(private val vm: AppViewModel, private val back: () -> Unit, private val go: (String) -> Unit) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on go, remember keeps one lambda across recompositions until a different go
        // arrives.
        AiAdScreen(vm, back, remember(go) { { go("pay_buy") } })
    }
}
