/*
 * Shows the stored self-check error with a retry button that reruns loadSecurity on the same
 * caller-owned state holders. A successful retry sets view and sets loadError to null.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.BackendV6356
import com.landelor.qqbot.ui.components.PrimaryActionButton

@Composable
fun ColumnScope.SecurityRetryContent(
    cs: androidx.compose.material3.ColorScheme,
    vm: AppViewModel,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    loadError: androidx.compose.runtime.MutableState<String?>,
    view: androidx.compose.runtime.MutableState<BackendV6356.SecurityView?>,
) {
    // loadError holds either the server's msg or the raw response text when the request failed or
    // the reply was not JSON.
    Text("自检失败：${loadError.value}", color = cs.error, style = com.landelor.qqbot.ui.theme.AppTextStyles.bodyMedium)
    Spacer(Modifier.height(12.dp))
    PrimaryActionButton("重试", onClick = { loadSecurity(vm, busy, loadError, view) })
}
