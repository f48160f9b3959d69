/*
 * Adapts the backend hub navigation destination into a call to BackendHubScreen, passing along the
 * shared view model and the back and route-change callbacks.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.BackendHubScreen

internal class BackendHubRoute(
  private val vm: AppViewModel,
  private val back: () -> Unit,
  private val go: (String) -> Unit
) {
  /**
   * An extension on AnimatedContentScope, so it can only be called with that scope as receiver, as
   * inside an animated navigation destination.
   */
  @Composable
  fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
    BackendHubScreen(
      vm,
      back,
      go
    )
  }
}
