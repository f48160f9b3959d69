/*
 * Stores a XufeiCfg, its callbacks, a flag and an Int, and passes them to XufeiCfgContent whenever
 * it is called with a Composer and an Int.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.runtime.Composer

import com.landelor.qqbot.data.BackendV6311

internal class XufeiScreenLambda16(
    private val cfg: BackendV6311.XufeiCfg,
    private val onCfg: (BackendV6311.XufeiCfg) -> Unit,
    private val onBack: () -> Unit,
    private val onField: (String) -> Unit,
    private val onSave: () -> Unit,
    private val onDismiss: () -> Unit,
    private val enabled: Boolean,
    private val changed: Int,
) : Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
        // The stored values go first, in constructor order, and are followed by p1 and p2
        // unchanged.
        XufeiCfgContent(
      cfg,
      onCfg,
      onBack,
      onField,
      onSave,
      onDismiss,
      enabled,
      changed,
      p1,
      p2,
    )
      }
    }
