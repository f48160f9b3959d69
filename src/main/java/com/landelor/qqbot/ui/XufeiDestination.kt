/*
 * Routes the navigation host's call for this destination to XufeiScreen with the view model and
 * back callback, ignoring the animation scope and the back-stack entry.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.XufeiScreen

internal class XufeiDestination(
    private val vm: AppViewModel,
    private val back: () -> Unit
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        XufeiScreen(vm, back)
    }
}
