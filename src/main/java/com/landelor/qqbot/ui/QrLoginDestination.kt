/*
 * Shows QrLoginScreen as a navigation destination, handing it the shared view model and back
 * callback; the animation scope and back-stack entry go unused.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.QrLoginScreen

internal class QrLoginDestination(private val vm: AppViewModel, private val back: () -> Unit) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        QrLoginScreen(vm, back)
    }
}
