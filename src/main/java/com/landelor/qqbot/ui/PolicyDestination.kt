/*
 * Shows PolicyScreen as a navigation destination, taking the document id from the docId route
 * argument and passing it with the back callback.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.ui.screens.PolicyScreen

internal class PolicyDestination(private val back: () -> Unit) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // An absent arguments bundle or docId key gives an empty id instead of null.
        val docId = entry.arguments?.getString("docId").orEmpty()
        PolicyScreen(docId, back)
    }
}
