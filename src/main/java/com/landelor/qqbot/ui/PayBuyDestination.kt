/*
 * Shows PayBuyScreen as a navigation destination; the screen's trailing callback calls go with
 * "pay_orders", so the buy screen links to the orders screen.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.PayBuyScreen

internal class PayBuyDestination(private val vm: AppViewModel, private val back: () -> Unit, private val go: (String) -> Unit) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        PayBuyScreen(vm, back) { go("pay_orders") }
    }
}
