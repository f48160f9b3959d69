/*
 * Shows a one-line editor for the config's mailSubject and reports each edit as a new config.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.runtime.Composable

import com.landelor.qqbot.data.BackendV6311

internal class MailTabMailSubjectField(
  private val cfg: BackendV6311.XufeiCfg,
  private val onCfg: (BackendV6311.XufeiCfg) -> Unit,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // cfg is never changed in place; edits reach the screen only through onCfg.
    LineField(
      value = cfg.mailSubject,
      onValue = { onCfg(cfg.copy(mailSubject = it)) },
    )
  }
}
