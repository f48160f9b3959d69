/*
 * Renders BotManageScreen and turns each index the screen passes to its third callback into
 * navigation to Routes.botEdit(index).
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.BotManageScreen

internal class BotManageDestination(private val vm: AppViewModel, private val back: () -> Unit, private val go: (String) -> Unit) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // remember(go) keeps the index-to-route lambda the same across recompositions, and a new
        // go replaces it.
        BotManageScreen(vm, back, remember(go) { { index: Int -> go(Routes.botEdit(index)) } })
    }
}
