/*
 * Builds the config edit page from the route arguments: it reads a collection name and an item
 * index, then passes them to ConfigEditScreen with the view model and back callback.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.ConfigEditScreen

internal class ConfigEditDestination(
    private val vm: AppViewModel,
    private val back: () -> Unit
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val args = entry.arguments
        // With no arguments or no collection key, this falls back to "rules".
        val collection = args?.getString("collection") ?: "rules"
        // The index arrives as a string, so a missing or non-numeric value such as "abc" becomes
        // -1.
        val index = args?.getString("index")?.toIntOrNull() ?: -1
        ConfigEditScreen(vm, collection, index, back)
    }
}
