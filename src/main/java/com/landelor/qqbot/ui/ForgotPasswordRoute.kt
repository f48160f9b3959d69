/*
 * Renders the forgot-password destination by passing the shared view model and a back callback to
 * ForgotPasswordScreen.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.ForgotPasswordScreen

internal class ForgotPasswordRoute(
  private val vm: AppViewModel,
  private val back: () -> Unit
) {
  /**
   * Needs an AnimatedContentScope receiver, so it is called from within an animated navigation
   * destination.
   */
  @Composable
  fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
    ForgotPasswordScreen(vm, back)
  }
}
