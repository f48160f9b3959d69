/*
 * Lays out the feature rows inside a Column. Operation ids are looked up in byId, each found
 * feature becomes a FeaturesFeatureRow with remembered callbacks, and dividers go between
 * neighbours. Toggles hand toggleFeature the current AppUiState from stateDelegate.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.FeatureInfo

internal class FeaturesScreenRows(
  private val operationIds: List<String>,
  private val byId: Map<String, FeatureInfo>,
  private val vm: AppViewModel,
  private val onFeatureClick: (String) -> Unit,
  private val stateDelegate: State<AppUiState>,
) {
  @Composable
  fun ColumnScope.Content() {
    // Unknown ids are dropped and order follows operationIds; for example, ids [a, x, b] with x
    // unmapped give rows [a, b].
    val rows: List<FeatureInfo> = operationIds.mapNotNull { id -> byId[id] }
    // stateDelegate.value is read inside the lambda, so a toggle sees the state at tap time, not
    // at composition.
    rows.forEachIndexed { idx: Int, f: FeatureInfo ->
      val onToggle: (Boolean) -> Unit = remember(vm, onFeatureClick, stateDelegate, f) {
        { req: Boolean ->
          toggleFeature(vm, onFeatureClick, stateDelegate.value, f, req)
        }
      }
      val onClick: () -> Unit = remember(onFeatureClick, f) {
        { onFeatureClick(f.id) }
      }
      FeaturesFeatureRow(
          f,
          f.enabled,
          onToggle,
          onClick,
      )
      // Dividers go only between rows; with three rows, indexes 0 and 1 draw one.
      if (idx < rows.lastIndex) FeaturesDivider()
    }
  }
}
