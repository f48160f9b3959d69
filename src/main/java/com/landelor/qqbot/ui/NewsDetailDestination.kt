/*
 * Reads the slug from the route arguments and opens NewsDetailScreen for it with the view model
 * and back callback.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.NewsDetailScreen

internal class NewsDetailDestination(
    private val vm: AppViewModel,
    private val back: () -> Unit
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument bundle or key yields an empty slug rather than null.
        val slug = entry.arguments?.getString("slug").orEmpty()
        NewsDetailScreen(vm, slug, back)
    }
}
