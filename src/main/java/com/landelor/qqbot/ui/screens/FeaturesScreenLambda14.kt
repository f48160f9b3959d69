/*
 * Wraps the features screen's view model, click callback, twelve action callbacks and three
 * integers as a (Composer, Int) -> Unit function. When Compose invokes it, it passes them, plus
 * the Composer and int it receives, on to featuresScreenContent.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.runtime.Composer
import com.landelor.qqbot.AppViewModel

class FeaturesScreenLambda14(
  private val model: AppViewModel,
  private val onFeatureClick: (String) -> Unit,
  private val onAction1: () -> Unit,
  private val onAction2: () -> Unit,
  private val onAction3: () -> Unit,
  private val onAction4: () -> Unit,
  private val onAction5: () -> Unit,
  private val onAction6: () -> Unit,
  private val onAction7: () -> Unit,
  private val onAction8: () -> Unit,
  private val onAction9: () -> Unit,
  private val onAction10: () -> Unit,
  private val onAction11: () -> Unit,
  private val onAction12: () -> Unit,
  private val index: Int,
  private val count: Int,
  private val mask: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Every call forwards the same captured values in constructor order, with the Composer and int
   * last, so new arguments require a new instance.
   */
  override fun invoke(p1: Composer, p2: Int) {
    featuresScreenContent(
        model,
        onFeatureClick,
        onAction1,
        onAction2,
        onAction3,
        onAction4,
        onAction5,
        onAction6,
        onAction7,
        onAction8,
        onAction9,
        onAction10,
        onAction11,
        onAction12,
        index,
        count,
        mask,
        p1,
        p2,
    )
  }
}
