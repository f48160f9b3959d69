/*
 * Wraps DiagResult so an SmsDiagInfo result can be shown inside a column.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.landelor.qqbot.data.SmsDiagInfo

@Composable
internal fun ColumnScope.SmsDiagResultSection(
    diag: SmsDiagInfo
) {
    DiagResult(diag)
}
