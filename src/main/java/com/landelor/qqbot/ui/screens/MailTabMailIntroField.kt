/*
 * Shows a one-line editor for the config's mailIntro and reports each edit as a new config.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.runtime.Composable

import com.landelor.qqbot.data.BackendV6311

internal class MailTabMailIntroField(
  private val cfg: BackendV6311.XufeiCfg,
  private val onCfg: (BackendV6311.XufeiCfg) -> Unit,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // cfg is never changed in place; edits reach the screen only through onCfg.
    LineField(
      value = cfg.mailIntro,
      onValue = { onCfg(cfg.copy(mailIntro = it)) },
    )
  }
}
