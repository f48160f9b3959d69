/*
 * Renders InviteStatsScreen for a navigation entry and forwards only the shared view model and the
 * back callback.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.InviteStatsScreen

/**
 * Takes no go callback, so this destination starts no onward navigation of its own.
 */
internal class InviteStatsDestination(private val vm: AppViewModel, private val back: () -> Unit) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        InviteStatsScreen(vm, back)
    }
}
