/*
 * Shows GblReviewScreen for one navigation destination and passes it the shared view model and the
 * back callback.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.GblReviewScreen

internal class GblReviewRoute(
    private val vm: AppViewModel,
    private val back: () -> Unit
) { 
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The entry is accepted but not read, so no route arguments are used.
        GblReviewScreen(vm, back)
    }
}
