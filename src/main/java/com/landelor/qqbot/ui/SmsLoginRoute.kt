/*
 * Renders the SMS login destination, passing the view model, the back callback and a switch to the
 * SMS registration route into SmsLoginScreen.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.SmsLoginScreen

internal class SmsLoginRoute(
  private val vm: AppViewModel,
  private val back: () -> Unit,
  private val go: (String) -> Unit
) {
  @Composable
  fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
    SmsLoginScreen(
      vm,
      back,
      { go("sms_register") },
    )
  }
}
