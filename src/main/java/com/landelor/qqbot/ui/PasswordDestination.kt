/*
 * Renders PasswordScreen for a navigation entry and forwards only the shared view model and the
 * back callback.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.PasswordScreen

/**
 * Takes no go callback, so this destination starts no onward navigation of its own.
 */
internal class PasswordDestination(private val vm: AppViewModel, private val back: () -> Unit) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        PasswordScreen(vm, back)
    }
}
