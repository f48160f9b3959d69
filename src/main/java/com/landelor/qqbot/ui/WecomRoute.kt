/*
 * Renders the WeCom destination by giving WecomScreen the shared view model and the back callback,
 * which it passes on unchanged.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.WecomScreen

internal class WecomRoute(
  private val vm: AppViewModel,
  private val back: () -> Unit
) {
  /**
   * Needs an AnimatedContentScope receiver, so it is called from within an animated navigation
   * destination.
   */
  @Composable
  fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
    WecomScreen(vm, back)
  }
}
