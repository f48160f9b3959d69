/*
 * Renders the registration destination through RegisterScreen, which gets the view model, a back
 * action that pops the stack and a link to SMS registration.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.RegisterScreen

internal class RegisterRoute(
  private val vm: AppViewModel,
  private val navController: NavHostController,
  private val go: (String) -> Unit
) {
  @Composable
  fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
    // Back is navController.popBackStack() rather than an injected lambda; the second callback
    // passes the "sms_register" route to go.
    RegisterScreen(
      vm,
      { navController.popBackStack() },
      { go("sms_register") },
    )
  }
}
