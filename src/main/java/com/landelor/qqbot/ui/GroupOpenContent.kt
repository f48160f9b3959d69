/*
 * Hosts the group-opening screen as a navigation destination.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.GroupOpenScreen

/** 开群 */
internal class GroupOpenContent(
    private val vm: AppViewModel,
    private val back: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // No route argument is read, and the screen gets just the view model and back callback.
        GroupOpenScreen(vm, back)
    }
}
