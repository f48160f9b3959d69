/*
 * Renders BotEditScreen for a navigation entry and parses the route's "index" string argument to
 * an Int, so "3" yields 3.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.BotEditScreen

/**
 * Unlike the list destinations, it takes no go callback and passes only vm and back onward.
 */
internal class BotEditDestination(private val vm: AppViewModel, private val back: () -> Unit) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // -1 when the route carries no parsable index
        BotEditScreen(vm, entry.arguments?.getString("index")?.toIntOrNull() ?: -1, back)
    }
}
