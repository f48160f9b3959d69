/*
 * Shows PayOrdersScreen as a navigation destination; its trailing callback calls go with
 * "pay_buy", the reverse of PayBuyDestination's link, while scope and entry go unused.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.PayOrdersScreen

internal class PayOrdersDestination(private val vm: AppViewModel, private val back: () -> Unit, private val go: (String) -> Unit) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        PayOrdersScreen(vm, back) { go("pay_buy") }
    }
}
