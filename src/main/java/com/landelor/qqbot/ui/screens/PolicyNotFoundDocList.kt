/*
 * Shows one muted body-text line naming the documents that can be viewed, colored from the
 * ExtraColors passed in. It is a ColumnScope extension, so it is called from inside a Column.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

private class PolicyNotFoundDocList(
  private val extra: ExtraColors,
) {
  @Composable
  fun ColumnScope.Content() {
    Text(
      text = "可查阅的文档：服务条款、隐私政策、用户协议、个人信息收集清单、第三方信息共享清单。",
      color = extra.muted,
      style = AppTextStyles.bodyMedium,
    )
  }
}
