package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.components.heroBrush
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

/** 群详情：群头部、授权信息与续费、改绑机器人、删除群。 */
@Composable
fun GroupDetailScreen(vm: AppViewModel, no: String, onBack: () -> Unit, onRenew: (String) -> Unit) {
    val stateHolder = vm.state.collectAsState()
    val state = stateHolder.value
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    val info = state.groups.firstOrNull { it.number == no }
    val group = state.licenseGroups.firstOrNull { it.no == no }
    val showDeleteConfirm = remember { mutableStateOf(false) }

    PageScaffold(title = "群详情", onBack = onBack) {
        Box(Modifier.fillMaxWidth().clip(AppShapes.card).background(heroBrush(extra.heroColors))) {
            with(GroupGradientCardContent(no, info, extra, group)) { Content() }
        }
        Spacer(Modifier.height(16.dp))
        PageSectionLabel("授权信息")
        AppCard(Modifier.fillMaxWidth()) {
            with(GroupLicenseCardContent(group, info, onRenew, no, stateHolder)) { Content() }
        }
        Spacer(Modifier.height(16.dp))
        PageSectionLabel("绑定机器人")
        AppCard(Modifier.fillMaxWidth()) {
            Text("点选机器人即可将本群改绑到该机器人", style = AppTextStyles.bodyMedium, color = extra.muted)
            Spacer(Modifier.height(10.dp))
            with(GroupDetailBotsContent(state.botDetails, extra, vm, no, cs)) { invoke() }
        }
        Spacer(Modifier.height(16.dp))
        PageSectionLabel("删除群")
        AppCard(Modifier.fillMaxWidth()) {
            if (showDeleteConfirm.value) {
                DeleteGroupSection(no, info, extra, cs, onBack, vm, showDeleteConfirm)
            } else {
                OutlinedButton(
                    onClick = { showDeleteConfirm.value = true },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = AppShapes.button,
                ) { Text("删除该群", color = extra.danger) }
            }
        }
    }
}

/** 群头像地址：有可用的头像用它，否则按 5–12 位群号拼 qlogo 地址，都没有为空串。 */
internal fun groupAvatarUrl(no: String, avatar: String): String =
    avatar.takeIf { it.isNotBlank() && it != "null" }
        ?: if (no.matches(Regex("\\d{5,12}"))) "https://p.qlogo.cn/gh/$no/$no/100" else ""
