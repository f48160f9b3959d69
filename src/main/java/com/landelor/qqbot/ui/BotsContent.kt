/*
 * Hosts the bots screen as a navigation destination, handing it the view model, the back callback
 * and a manage action bound to a fixed route.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.BotsScreen

/** 机器人列表，可跳转机器人管理 */
internal class BotsContent(
    private val vm: AppViewModel,
    private val back: () -> Unit,
    private val go: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on go, so recompositions reuse one callback until go changes.
        val onManage = remember(go) { { go("bot_manage") } }
        BotsScreen(vm, back, onManage)
    }
}
