/*
 * Shows the AI auto-reply row: an icon tile, a title with the current model name, and a switch.
 * Toggling the switch builds a full settings JSON from the shown AiSettings, changing only the
 * enabled flag, and passes it to model.saveAi with a status message. The timeout is read from the
 * raw aiSettings object in state, not from settings. The switch is disabled while state reports
 * busy.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.saveAi
import com.landelor.qqbot.data.AiSettings
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

import org.json.JSONObject

/**
 * Being a ColumnScope extension lets it use weight inside the caller's Column. State is passed
 * whole so the callback reads state.value at click time, not at composition.
 */
@Composable
internal fun ColumnScope.AutoReplyCardContent(
    colors: ExtraColors,
    settings: AiSettings,
    state: State<AppUiState>,
    model: AppViewModel,
    scheme: ColorScheme,
    modelName: String,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 40dp tile clips a 14% alpha accent background and centres a 22dp icon.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(AppShapes.iconTile)
                .background(colors.accentPurple.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            // A null contentDescription leaves the icon to screen readers as decoration, and the
            // switch carries its own semantics label.
            Icon(
                Icons.Default.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = colors.accentPurple,
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) takes the leftover width, which keeps the switch pinned to the end of the
        // row.
        Column(modifier = Modifier.weight(1f)) {
            Text("启用 AI 自动回复", color = scheme.onSurface, style = AppTextStyles.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text("当前模型：" + modelName, color = colors.muted, style = AppTextStyles.bodyMedium)
        }
        Switch(
            checked = settings.enabled,
            onCheckedChange = { desired ->
                val rawSettings = state.value.rawData.optJSONObject("aiSettings")
                model.saveAi(
                    JSONObject().apply {
                        // Only this key takes the new value; every other key is copied from
                        // settings, so the save sends the whole set.
                        put("aiEnabled", desired)
                        put("aiProvider", settings.provider)
                        put("aiModel", settings.model)
                        put("aiApiBase", settings.apiBase)
                        put("aiApiKey", settings.apiKey)
                        put("aiSystemPrompt", settings.systemPrompt)
                        put("aiTrigger", settings.trigger)
                        put("aiPrefix", settings.prefix)
                        put("aiMaxTokens", settings.maxTokens)
                        put("aiTemperature", settings.temperature)
                        put("aiContext", settings.context)
                        put("aiDailyLimit", settings.dailyLimit)
                        // Keep the stored timeout (default 30)
                        put("aiTimeout", rawSettings?.optInt("aiTimeout", 30) ?: 30)
                    },
                    "AI 开关已更新",
                )
            },
            modifier = Modifier.semantics { contentDescription = "AI 自动回复开关" },
            enabled = !state.value.busy,
        )
    }
}
