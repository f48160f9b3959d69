/*
 * Shows version details inside a parent Column. Most rows come from an optional UpdateInfo, while
 * the server version comes from AppUiState. A bulleted changelog is added only when one exists. A
 * missing info object or a blank field falls back to a dash, so every row still appears.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.data.UpdateInfo
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.InfoRow
import com.landelor.qqbot.ui.theme.AppTextStyles

/** 版本信息 */
@Composable
internal fun ColumnScope.VersionInfo(cs: ColorScheme, info: UpdateInfo?, state: State<AppUiState>) {
    Text("版本信息", style = AppTextStyles.titleLarge, color = cs.onSurface)
    Spacer(Modifier.height(AppDimens.innerGap))
    // A null info shows a dash. Otherwise the versionName is shown with a "v" prefix.
    InfoRow("最新版本", if (info != null) "v${info.versionName}" else "—")
    // This row reads from the UI state, not from info, so it still has a value when info is null.
    InfoRow("服务端版本", state.value.version)
    // takeIf turns a blank string into null, so the elvis yields the dash. The next two rows work
    // the same way.
    InfoRow("安装包", info?.apkName?.takeIf { it.isNotBlank() } ?: "—")
    InfoRow("包大小", info?.sizeText?.takeIf { it.isNotBlank() } ?: "—")
    InfoRow("发布时间", info?.publishedAt?.takeIf { it.isNotBlank() } ?: "—")
    // The whole section, heading included, is skipped when info is null or the changelog is empty.
    if (info != null && info.changelog.isNotEmpty()) {
        Spacer(Modifier.height(AppDimens.itemGap))
        Text("更新内容", style = AppTextStyles.titleMedium, color = cs.onSurface)
        Spacer(Modifier.height(AppDimens.innerGap))
        info.changelog.forEach { line ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Because the Row uses top alignment, the bullet sits beside the first line when
                // long text wraps.
                Text("•", style = AppTextStyles.bodyMedium, color = cs.primary)
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the text the width left after the bullet and spacer, so long
                // lines wrap inside the row.
                Text(line, style = AppTextStyles.bodyMedium, color = cs.onSurfaceVariant, modifier = Modifier.weight(1f))
            }
        }
    }
}
