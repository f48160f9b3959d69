/*
 * Shows AdminOnlyScreen as a navigation destination, passing only the stored back callback; invoke
 * ignores the animation scope and back-stack entry.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal class AdminOnlyDestination(private val back: () -> Unit) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AdminOnlyScreen(back)
    }
}
