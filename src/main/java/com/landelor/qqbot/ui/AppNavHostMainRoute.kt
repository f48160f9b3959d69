/*
 * Shows MainScreen for the main destination and passes it the UI state, dark-mode flag, theme
 * toggle and navigation callback.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry

import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel

internal class AppNavHostMainRoute(
    private val vm: AppViewModel,
    private val state: AppUiState,
    private val isDark: Boolean,
    private val onDarkModeChange: (Boolean) -> Unit,
    private val go: (String) -> Unit,
    private val selectedTab: MutableState<Int>
) { 
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The current tab is read from selectedTab and written back through the lambda, so the tab
        // choice lives in state held by the caller rather than in this route.
        MainScreen(vm, state, isDark, onDarkModeChange, go, selectedTab.value) { selectedTab.value = it }
    }
}
