/*
 * Renders a backend self-check section: a button that starts a check, with the stored result shown
 * below it. The button calls doSelfcheck with the shared busy and selfCheck states and is disabled
 * while busy is true. The string held in selfCheck drives everything drawn below the button. Text
 * that parses as a JSON object becomes a summary, pass/warn/fail counts and one row per check
 * item. Other non-null text is shown as it is, and null shows nothing.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.BackendV564
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

import org.json.JSONObject

/**
 * The state objects are held by reference, so writes made elsewhere to busy or selfCheck cause
 * this content to recompose.
 */
internal class WxScreenSelfCheckContent(
    private val vm: AppViewModel,
    private val busy: MutableState<Boolean>,
    private val selfCheck: MutableState<String?>,
    private val cs: ColorScheme,
    private val extra: ExtraColors,
) {
    /**
     * This is an extension on ColumnScope, so it must be called inside a Column, which stacks the
     * button and the result vertically.
     */
    @Composable
    fun ColumnScope.invoke() {
        // 后端自检
        Button(
            onClick = { doSelfcheck(vm, busy, selfCheck) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) { Text("一键自检") }
        // The value is read once into a local so the null check smart-casts it and the same string
        // feeds both the parse and the raw-text fallback.
        val scRaw = selfCheck.value
        if (scRaw != null) {
            Spacer(Modifier.height(12.dp))
            // Fall back to showing the raw text when the result is not valid JSON
            val parsed = runCatching { JSONObject(scRaw) }.getOrNull()
            if (parsed != null) {
                // Counts come from a separate call on the same object, not from tallying this
                // items list.
                val items = BackendV564.checkItems(parsed)
                val counts = BackendV564.counts(parsed)
                // Shows the default heading when the JSON has no summary key.
                Text(
                    parsed.optString("summary", "自检完成"),
                    style = AppTextStyles.bodyMedium,
                    color = cs.onSurface,
                )
                Text(
                    "通过 ${counts.ok} · 警告 ${counts.warn} · 失败 ${counts.fail}",
                    style = AppTextStyles.labelRegular,
                    color = extra.muted,
                )
                Spacer(Modifier.height(8.dp))
                items.forEach { item ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Checks run in order, so isOk takes precedence over isWarn, and an item
                        // that is neither gets the Error icon. The tint below uses the same order,
                        // so an item with isOk=false and isWarn=false gets the Error icon with the
                        // danger colour.
                        val icon = when {
                            item.isOk -> Icons.Default.CheckCircle
                            item.isWarn -> Icons.Default.Warning
                            else -> Icons.Default.Error
                        }
                        val tint = when {
                            item.isOk -> extra.success
                            item.isWarn -> extra.warning
                            else -> extra.danger
                        }
                        Icon(icon, null, tint = tint, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        // weight(1f) gives the text column the row width left after the 18dp icon
                        // and 8dp gap, so long text wraps inside it.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(item.title, style = AppTextStyles.label, color = cs.onSurface)
                            // Blank detail strings are skipped so no empty line is drawn.
                            if (item.detail.isNotBlank()) {
                                Text(item.detail, style = AppTextStyles.labelRegular, color = extra.muted)
                            }
                            // The fix string appears only for items that did not pass and only
                            // when non-blank. It is tinted with the warning colour even for failed
                            // items.
                            if (!item.isOk && item.fix.isNotBlank()) {
                                Text(
                                    "修复：${item.fix}",
                                    style = AppTextStyles.labelRegular,
                                    color = extra.warning,
                                )
                            }
                        }
                    }
                }
            } else {
                // For a non-JSON result, the whole string is shown muted, with no counts or item
                // rows.
                Text(scRaw, style = AppTextStyles.labelRegular, color = extra.muted)
            }
        }
    }
}
