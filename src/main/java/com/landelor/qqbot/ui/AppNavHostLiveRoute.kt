/*
 * Shows LiveScreen for one navigation destination and passes it the shared view model and the back
 * callback.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.LiveScreen

internal class AppNavHostLiveRoute(
    private val vm: AppViewModel,
    private val back: () -> Unit
) { 
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        LiveScreen(vm, back)
    }
}
