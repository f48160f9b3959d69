package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.deleteGameZone
import com.landelor.qqbot.loadGameZones
import com.landelor.qqbot.saveGameZone
import com.landelor.qqbot.setActiveGameZone
import com.landelor.qqbot.data.ApiException
import com.landelor.qqbot.data.GameZoneFields
import com.landelor.qqbot.data.GameZoneMappers
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.GradientCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// 我的游戏分区：分区列表 / 默认分区 / 签到系统卡密 / 桥接脚本，以及分区编辑页。

@Composable
fun GameZoneScreen(vm: AppViewModel, onBack: () -> Unit, onEdit: (String) -> Unit) {
    val stateHolder = vm.state.collectAsState()
    val state by stateHolder
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val bridgeScope = rememberCoroutineScope()
    val redeemCode = remember { mutableStateOf("") }
    val bridgeZones = remember { mutableStateOf(0) }
    val bridgeConfigured = remember { mutableStateOf(true) }
    val bridgeBusy = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { vm.loadGameZones() }

    val active = state.gameZones.firstOrNull { it.id == state.gameZoneActiveId }
    PageScaffold("游戏分区", onBack, subtitle = "签到积分入库 · 分区管理", actions = {
        IconButton(onClick = { vm.loadGameZones() }, enabled = !state.gameZoneBusy) { Icon(Icons.Default.Refresh, "刷新") }
    }) {
        GradientCard(Modifier.fillMaxWidth()) { Box { with(GameZoneGradientCardContent(active, extra, stateHolder)) { Content() } } }
        Spacer(Modifier.height(14.dp))
        if (!state.gameSignActive) {
            AppCard(Modifier.fillMaxWidth()) { with(GameZoneRedeemContent(cs, extra, vm, redeemCode, stateHolder)) { invoke() } }
            Spacer(Modifier.height(14.dp))
        }
        state.error?.let {
            Text(it, color = extra.danger, style = AppTextStyles.bodyMedium)
            Spacer(Modifier.height(10.dp))
        }
        PageSectionLabel("分区列表 · ${state.gameZones.size} 个")
        if (state.gameZones.isEmpty()) {
            AppCard(Modifier.fillMaxWidth()) { with(GameZoneEmptyContent(extra, stateHolder)) { Content() } }
        }
        for (z in state.gameZones) {
            val isActive = z.id == state.gameZoneActiveId
            AppCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(z.name, color = cs.onSurface, style = AppTextStyles.titleMedium)
                        Text("${z.modeLabel} · ${z.dbName.ifBlank { "未配置库名" }}", color = extra.muted, style = AppTextStyles.labelRegular)
                    }
                    StatusChip(if (isActive) "默认" else if (z.enabled) "已启用" else "已停用", if (isActive) extra.success else extra.muted)
                }
                Row {
                    TextButton(onClick = { onEdit(z.id) }) { Text("编辑") }
                    if (!isActive) TextButton(onClick = { vm.setActiveGameZone(z.id) }, enabled = !state.gameZoneBusy) { Text("设为默认") }
                    TextButton(onClick = { vm.deleteGameZone(z.id) }, enabled = !state.gameZoneBusy) { Text("删除", color = extra.danger) }
                }
            }
            Spacer(Modifier.height(10.dp))
        }
        PrimaryActionButton("＋ 新增分区", { onEdit("new") }, enabled = state.gameSignActive)
        Spacer(Modifier.height(14.dp))
        AppCard(Modifier.fillMaxWidth()) {
            with(GameZoneBridgeContent(cs, extra, bridgeScope, vm, context, clipboard, bridgeZones, bridgeConfigured, bridgeBusy)) { invoke() }
        }
        Spacer(Modifier.height(20.dp))
    }
}

/** [zoneId] 为空 = 新增分区。 */
@Composable
fun GameZoneEditScreen(vm: AppViewModel, zoneId: String, onBack: () -> Unit) {
    val stateHolder = vm.state.collectAsState()
    val state by stateHolder
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    val zone = remember(zoneId) { state.gameZones.firstOrNull { it.id == zoneId } }
    val allFields = GameZoneFields.GROUPS.flatMap { it.second }
    val name = remember(zoneId) { mutableStateOf(zone?.name.orEmpty()) }
    val enabled = remember(zoneId) { mutableStateOf(zone?.enabled ?: true) }
    val values = remember(zoneId) {
        mutableStateMapOf<String, String>().apply { allFields.forEach { put(it.key, GameZoneFields.read(zone?.raw ?: JSONObject(), it)) } }
    }
    val localError = remember { mutableStateOf<String?>(null) }
    // 保存成功（gameZoneSaveTick 变化）后返回列表
    val startTick = remember { state.gameZoneSaveTick }
    LaunchedEffect(state.gameZoneSaveTick) { if (state.gameZoneSaveTick != startTick) onBack() }

    val presetOptions = listOf("custom" to "自定义") + state.gameZoneVersions.map { it.key to it.label }
    val onPreset: (String) -> Unit = { key ->
        val version = state.gameZoneVersions.firstOrNull { it.key == key }
        if (version == null) values["gameVersion"] = key else {
            val draft = JSONObject()
            GameZoneMappers.applyVersionPreset(draft, version)
            allFields.filter { draft.has(it.key) }.forEach { values[it.key] = GameZoneFields.read(draft, it) }
        }
    }

    PageScaffold(if (zone == null) "新增分区" else "编辑分区", onBack, subtitle = "连接方式 · 数据库字段 · 签到限制") {
        AppCard(Modifier.fillMaxWidth()) {
            OutlinedTextField(value = name.value, onValueChange = { name.value = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text("分区名称") }, singleLine = true, shape = AppShapes.field)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("启用分区", color = cs.onSurface, style = AppTextStyles.bodyMedium, modifier = Modifier.weight(1f))
                Switch(checked = enabled.value, onCheckedChange = { enabled.value = it })
            }
        }
        for ((title, fields) in GameZoneFields.GROUPS) {
            Spacer(Modifier.height(14.dp))
            PageSectionLabel(title)
            AppCard(Modifier.fillMaxWidth()) {
                with(GameZoneFieldsContent(fields, cs, values, extra, presetOptions, onPreset, stateHolder)) { invoke() }
            }
        }
        (localError.value ?: state.error)?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = extra.danger, style = AppTextStyles.bodyMedium)
        }
        Spacer(Modifier.height(14.dp))
        PrimaryActionButton("保存分区", {
            val missing = GameZoneFields.REQUIRED.firstOrNull { values[it.first].isNullOrBlank() }
            localError.value = when {
                name.value.isBlank() -> "请填写分区名称"
                missing != null -> "请填写${missing.second}"
                else -> null
            }
            if (localError.value == null) {
                val config = JSONObject(zone?.raw?.toString() ?: "{}")
                allFields.forEach { GameZoneFields.write(config, it, values[it.key].orEmpty()) }
                vm.saveGameZone(zoneId, name.value.trim(), enabled.value, config)
            }
        }, busy = state.gameZoneBusy)
        Spacer(Modifier.height(20.dp))
    }
}

/** 拉取按分区配置生成的桥接脚本，交给 [onReady]（脚本内容、文件名、分区数、是否已配置）。 */
internal fun loadBridgeSource(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    vm: AppViewModel,
    zones: MutableState<Int>,
    configured: MutableState<Boolean>,
    onReady: (source: String, filename: String, zones: Int, configured: Boolean) -> Unit,
) {
    busy.value = true
    scope.launch {
        try {
            val j = vm.repo.gameBridgeSource("")
            zones.value = j.optInt("zones", 0)
            configured.value = j.optBoolean("configured", false)
            onReady(j.optString("source", ""), j.optString("filename", "game_bridge.php"), zones.value, configured.value)
        } catch (e: Exception) {
            if ((e as? ApiException)?.code == 401) vm.forceLogout("登录已失效，请重新登录") else vm.showToast(e.message ?: "获取桥接脚本失败")
        } finally {
            busy.value = false
        }
    }
}
