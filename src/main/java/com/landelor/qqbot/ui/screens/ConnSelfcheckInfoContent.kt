/*
 * Renders the top summary block of a connection self-check into the caller's Column: a headline,
 * three colored count chips, then one labelled row per IP field. It only reads the passed
 * ConnCheckInfo and colors, and keeps no state of its own.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.data.ConnCheckInfo
import com.landelor.qqbot.ui.components.InfoRow
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

// 独立 Composable：顶部摘要区
@Composable
internal fun ColumnScope.ConnSelfcheckInfoContent(
    info: ConnCheckInfo,
    cs: ColorScheme,
    extra: ExtraColors
) {
    // The headline falls back in order: summary, then verdict, then a fixed "done" text. For
    // example, a blank summary with verdict "ok" shows "ok".
    val summary = info.summary.ifBlank { info.verdict.ifBlank { "自检完成" } }
    Text(text = summary, color = cs.onSurface, style = AppTextStyles.titleMedium)
    Spacer(Modifier.height(6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The ok, warn and fail counts sit side by side, each chip tinted with its matching extra
        // color.
        StatusChip("通过 ${info.counts.ok}", extra.success)
        StatusChip("提醒 ${info.counts.warn}", extra.warning)
        StatusChip("异常 ${info.counts.fail}", extra.danger)
    }
    Spacer(Modifier.height(12.dp))
    // A blank IP field shows "-" so every row keeps its place.
    InfoRow("客户端 IP", info.ips.client.ifBlank { "-" })
    InfoRow("上报 IP", info.ips.report.ifBlank { "-" })
    InfoRow("DNS 解析", info.ips.resolved.ifBlank { "-" })
    InfoRow("端口", info.ips.port.ifBlank { "-" })
    InfoRow("上报时间", info.ips.reportAt.ifBlank { "-" })
    // A false synced flag gives one label that covers both a mismatch and a value not yet fetched.
    InfoRow("IP 是否同步", if (info.ips.synced) "一致" else "不一致 / 未获取")
}
