/*
 * Hosts the renew screen, passing it the group number from the route along with the view model and
 * back callback.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.RenewScreen

/** 续期（路由参数 no 可选，缺省为空串） */
internal class RenewScreenContent(
    private val vm: AppViewModel,
    private val back: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // orEmpty covers both a null arguments bundle and a missing key.
        val no = entry.arguments?.getString("no").orEmpty()
        RenewScreen(vm, no, back)
    }
}
