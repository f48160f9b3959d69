/*
 * Shows NewsListScreen and turns its open-item callback into navigation to the detail route for
 * the chosen slug.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.NewsListScreen

internal class NewsListDestination(
    private val vm: AppViewModel,
    private val back: () -> Unit,
    private val go: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per go, so recompositions reuse one lambda; opening slug s calls
        // go(Routes.newsDetail(s)).
        val onOpen = remember(go) { { slug: String -> go(Routes.newsDetail(slug)) } }
        NewsListScreen(vm, back, onOpen)
    }
}
