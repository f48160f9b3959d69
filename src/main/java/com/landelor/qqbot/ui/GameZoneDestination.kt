/*
 * Renders GameZoneScreen and turns each String id the screen passes to its third callback into
 * navigation to Routes.gameZoneEdit(id).
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.GameZoneScreen

internal class GameZoneDestination(private val vm: AppViewModel, private val back: () -> Unit, private val go: (String) -> Unit) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // remember(go) keeps the id-to-route lambda the same across recompositions, and a new go
        // replaces it.
        GameZoneScreen(vm, back, remember(go) { { id: String -> go(Routes.gameZoneEdit(id)) } })
    }
}
