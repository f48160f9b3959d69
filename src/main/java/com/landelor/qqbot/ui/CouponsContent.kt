/*
 * Hosts the coupons screen as a navigation destination.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.CouponsScreen

/** 优惠券页 */
internal class CouponsContent(
    private val vm: AppViewModel,
    private val back: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Only the view model and back callback are forwarded, and the back-stack entry plays no
        // part.
        CouponsScreen(vm, back)
    }
}
