/*
 * Adapts the login destination to LoginScreen by turning each of the screen's actions into a
 * navigation call. Some actions call navController directly and others go through the injected go
 * callback.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.LoginScreen

internal class LoginRoute(
  private val vm: AppViewModel,
  private val navController: NavHostController,
  private val go: (String) -> Unit
) {
  @Composable
  fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
    // Arguments are positional, so their order must match LoginScreen's parameters. Help, register
    // and QQ login call navController.navigate; SMS login, forgot password and policy pass routes
    // to go.
    LoginScreen(
      vm,
      { },
      { navController.navigate("help") },
      { navController.navigate("register") },
      { navController.navigate("qq_login") },
      { go("sms_login") },
      { go("forgot_password") },
      { docId -> go(Routes.policy(docId)) },
    )
  }
}
