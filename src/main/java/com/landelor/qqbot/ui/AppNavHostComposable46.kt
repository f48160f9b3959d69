package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/**
 * Takes no view model; this route needs only the back callback.
 */
private class AppNavHostComposable46(private val back: () -> Unit) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        AdminOnlyScreen(back)
    }
}
