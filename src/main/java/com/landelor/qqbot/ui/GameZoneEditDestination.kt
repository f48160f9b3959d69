/*
 * Shows GameZoneEditScreen as a navigation destination, reading the zoneId route argument and
 * turning the placeholder "new" into an empty id before passing it on.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.GameZoneEditScreen

internal class GameZoneEditDestination(private val vm: AppViewModel, private val back: () -> Unit) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle or zoneId key also ends up as an empty id, the same as "new".
        val zid = entry.arguments?.getString("zoneId").orEmpty()
        // "new" opens the editor for a zone that does not exist yet
        GameZoneEditScreen(vm, zid.takeIf { it != "new" }.orEmpty(), back)
    }
}
