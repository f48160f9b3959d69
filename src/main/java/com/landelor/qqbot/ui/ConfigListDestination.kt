/*
 * Shows ConfigListScreen for the collection named in the route arguments, defaulting to "rules",
 * and turns the screen's item-edit callback into navigation to that item's edit route.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.ConfigListScreen

internal class ConfigListDestination(
    private val vm: AppViewModel,
    private val back: () -> Unit,
    private val go: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val collection = entry.arguments?.getString("collection") ?: "rules"
        // Keyed on go and collection, so recompositions reuse one lambda; picking item 2 of
        // "rules" calls go(Routes.configEdit("rules", 2)).
        val onEdit = remember(go, collection) { { i: Int -> go(Routes.configEdit(collection, i)) } }
        ConfigListScreen(vm, collection, back, onEdit)
    }
}
