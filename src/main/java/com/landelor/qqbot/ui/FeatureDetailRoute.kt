/*
 * Shows FeatureDetailScreen for the feature named in the route and turns its two navigation
 * requests into route strings.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.FeatureDetailScreen

internal class FeatureDetailRoute(
    private val vm: AppViewModel,
    private val back: () -> Unit,
    private val go: (String) -> Unit
) { 
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // If the argument bundle or featureId is missing, the id falls back to "sign_in", so the
        // screen always gets a non-null id.
        val id = entry.arguments?.getString("featureId") ?: "sign_in"
        FeatureDetailScreen(vm, id, back,
            { collId -> go(Routes.configList(collId)) },
            { go("game_zone") }
        )
    }
}
