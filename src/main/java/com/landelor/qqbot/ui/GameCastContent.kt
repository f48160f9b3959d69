/*
 * Hosts the GameCast screen as a navigation destination.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.GameCastScreen

/** GameCast 页 */
internal class GameCastContent(
    private val vm: AppViewModel,
    private val back: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The screen is given only the shared view model and back callback, and never a route
        // argument.
        GameCastScreen(vm, back)
    }
}
