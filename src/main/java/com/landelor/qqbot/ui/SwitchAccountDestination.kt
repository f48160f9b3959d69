/*
 * Shows SwitchAccountScreen as a navigation destination, forwarding the shared view model and back
 * callback, while invoke ignores its animation scope and back-stack entry.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.SwitchAccountScreen

internal class SwitchAccountDestination(private val vm: AppViewModel, private val back: () -> Unit) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SwitchAccountScreen(vm, back)
    }
}
