/*
 * Shows group detail for the route's group number and sends its renew action on to the renew
 * route.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.GroupDetailScreen

/** 群详情，可跳转续期 */
internal class GroupDetailContent(
    private val vm: AppViewModel,
    private val back: () -> Unit,
    private val go: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A null arguments bundle or a missing key gives an empty string, never null.
        val no = entry.arguments?.getString("no").orEmpty()
        // Takes the number from the screen rather than capturing no, and is remembered per go.
        val onRenew = remember(go) { { n: String -> go(Routes.renew(n)) } }
        GroupDetailScreen(vm, no, back, onRenew)
    }
}
