/*
 * Shows HelpScreen as a navigation destination, passing the back callback and the allowRegister
 * flag read from the stored AppUiState each time invoke runs.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.ui.screens.HelpScreen

internal class HelpDestination(private val back: () -> Unit, private val state: AppUiState) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        HelpScreen(back, state.allowRegister)
    }
}
