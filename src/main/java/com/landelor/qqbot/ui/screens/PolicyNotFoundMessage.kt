/*
 * Builds the message shown when no document matches docId: a title, an explanation that names the
 * missing id and points back to account settings, and a back button. It is a ColumnScope
 * extension, so the pieces stack vertically in the caller's Column.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppTextStyles

private class PolicyNotFoundMessage(
  private val docId: String,
  private val onBack: () -> Unit,
) {
  @Composable
  fun ColumnScope.Content() {
    Text(
      text = "未找到对应的文档",
      color = MaterialTheme.colorScheme.onSurface,
      style = AppTextStyles.titleLarge,
    )

    // A small gap separates the title from the explanation, and a larger one sets off the button.
    Spacer(modifier = Modifier.height(8.dp))

    // docId is inserted as given, so the user sees exactly which identifier failed.
    Text(
      text = "标识为「${docId}」的文档不存在，可能链接已失效或入口有误。请返回后从「账号与设置」重新选择。",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = AppTextStyles.bodyMedium,
    )

    Spacer(modifier = Modifier.height(16.dp))

    // onBack is passed straight through, so any navigation comes from the caller.
    PrimaryActionButton(
      text = "返回",
      onClick = onBack,
    )
  }
}
