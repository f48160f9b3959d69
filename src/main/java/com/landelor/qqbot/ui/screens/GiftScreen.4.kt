package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.data.BackendV6356
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.SelectableChip
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

// Configuration tab of the gift screen: claim mode and copy,
// the feature switches, the low-stock alert settings and the action buttons.
@Composable
private fun ConfigTab(
    v: BackendV6356.GiftView,
    cfg: BackendV6356.GiftCfg,
    onCfgChange: (BackendV6356.GiftCfg) -> Unit,
    onSave: () -> Unit,
    onPreview: () -> Unit,
    onLowStockTest: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val ex = LocalExtraColors.current
    // The composable keeps no state of its own. Every edit sends a copy of cfg to onCfgChange, so
    // the caller must pass the new cfg back in, or the field snaps back to its old value.
    AppCard {
        Text("领取方式与文案", style = AppTextStyles.titleMedium, color = cs.onSurface)
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("功能开关", style = AppTextStyles.bodyMedium, color = cs.onSurface)
                Text("关闭后本群领取指令不再响应", style = AppTextStyles.label, color = ex.muted)
            }
            Switch(
                checked = cfg.enabled,
                onCheckedChange = { onCfgChange(cfg.copy(enabled = it)) },
            )
        }
        Spacer(Modifier.height(12.dp))
        Text("发放模式", style = AppTextStyles.label, color = ex.muted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Any mode other than "auto", including empty or unknown values, shows as command
            // claim. Tapping this chip writes "claim" explicitly.
            SelectableChip("指令领取", selected = cfg.mode != "auto", onClick = { onCfgChange(cfg.copy(mode = "claim")) })
            SelectableChip("进群即发", selected = cfg.mode == "auto", onClick = { onCfgChange(cfg.copy(mode = "auto")) })
        }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(value = cfg.claimCmd, onValueChange = { onCfgChange(cfg.copy(claimCmd = it)) },
                shape = AppShapes.field, label = { Text("领取指令") }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        // The text is rebuilt from the Int on every change. Clearing the field or typing a
        // non-number stores 0, and leading zeros vanish ("07" shows as "7"). No range is applied
        // here.
        OutlinedTextField(value = cfg.validHours.toString(), onValueChange = { onCfgChange(cfg.copy(validHours = it.toIntOrNull() ?: 0)) },
                shape = AppShapes.field, label = { Text("有效期（小时）") }, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(value = cfg.testAccounts, onValueChange = { onCfgChange(cfg.copy(testAccounts = it)) },
                shape = AppShapes.field, label = { Text("测试号（免冷却不计数，可清除）") }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))
        // 库存不足提醒：低于阈值时私聊群主 + 邮件提醒
        Text("库存不足提醒", style = AppTextStyles.label, color = ex.muted)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("低库存提醒", style = AppTextStyles.bodyMedium, color = cs.onSurface)
                Text("低于阈值时私聊群主 + 邮件提醒", style = AppTextStyles.label, color = ex.muted)
            }
            Switch(
                checked = cfg.lowStockEnabled,
                onCheckedChange = { onCfgChange(cfg.copy(lowStockEnabled = it)) },
            )
        }
        Spacer(Modifier.height(8.dp))
        // Input that isn't a number falls back to 5, then the value is clamped to 1..999. So
        // clearing the field shows "5", "0" becomes 1 and "1500" becomes 999.
        OutlinedTextField(
            value = cfg.lowStockThreshold.toString(),
            onValueChange = { onCfgChange(cfg.copy(lowStockThreshold = (it.toIntOrNull() ?: 5).coerceIn(1, 999))) },
            shape = AppShapes.field, label = { Text("低库存阈值（剩余≤此值触发）") }, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(value = cfg.lowStockDmTo, onValueChange = { onCfgChange(cfg.copy(lowStockDmTo = it)) },
            shape = AppShapes.field, label = { Text("提醒私聊QQ") }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        // This button is not gated by the low-stock switch, so a sample alert can be sent while
        // alerts are off.
        OutlinedButton(onClick = onLowStockTest, modifier = Modifier.fillMaxWidth()) { Text("发送示例提醒") }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(value = cfg.text, onValueChange = { onCfgChange(cfg.copy(text = it)) },
                shape = AppShapes.field, label = { Text("领取成功文案") },
                modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp))
        // The escaped "\\n" shows a literal backslash-n, which is what users type in the text to
        // get a line break.
        Text("变量：{nick} 昵称 · {group} 群名 · {code} 礼包码 · \\n 换行",
                style = AppTextStyles.label, color = ex.muted)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(value = cfg.okReply, onValueChange = { onCfgChange(cfg.copy(okReply = it)) },
                shape = AppShapes.field, label = { Text("成功私聊前群内提示") }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(value = cfg.failReply, onValueChange = { onCfgChange(cfg.copy(failReply = it)) },
                shape = AppShapes.field, label = { Text("不可领取 / 已领取提示") },
                modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp))
        Spacer(Modifier.height(14.dp))
        // Editing only changes the cfg held by the caller. Nothing is persisted until onSave runs.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onSave, modifier = Modifier.weight(1f)) { Text("保存配置") }
            OutlinedButton(onClick = onPreview, modifier = Modifier.weight(1f)) { Text("预览发放") }
        }
    }
}
