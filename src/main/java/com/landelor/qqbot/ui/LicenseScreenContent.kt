/*
 * Hosts the license screen, binding renew and group detail to routes built from a number the
 * screen supplies, and group open to a fixed route.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.LicenseScreen

/** 卡密页：可跳转续期、开群与群详情。 */
internal class LicenseScreenContent(
    private val vm: AppViewModel,
    private val back: () -> Unit,
    private val go: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each callback is remembered against go, so it keeps its identity across recompositions
        // until go changes.
        val onRenew = remember(go) { { no: String -> go(Routes.renew(no)) } }
        val onGroupOpen = remember(go) { { go("group_open") } }
        val onGroupDetail = remember(go) { { no: String -> go(Routes.groupDetail(no)) } }
        LicenseScreen(vm, back, onRenew, onGroupOpen, onGroupDetail)
    }
}
