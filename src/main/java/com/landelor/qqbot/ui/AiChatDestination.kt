/*
 * Routes the navigation host's call for this destination to AiChatScreen, handing over the view
 * model and back callback it was built with; the animation scope and back-stack entry go unused.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.AiChatScreen

internal class AiChatDestination(
    private val vm: AppViewModel,
    private val back: () -> Unit
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AiChatScreen(vm, back)
    }
}
