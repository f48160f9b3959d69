package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.openGroup
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors
import java.util.Locale

/** 开通新群：选择机器人，填写群号与开通卡密。 */
@Composable
fun GroupOpenScreen(vm: AppViewModel, onBack: () -> Unit) {
    val state = vm.state.collectAsState().value
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    val botId = remember { mutableStateOf("") }
    val no = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }

    PageScaffold(title = "开通新群", onBack = onBack) {
        AppCard(Modifier.fillMaxWidth()) { GroupOpenCardContent(cs, state.botDetails, extra, botId) }
        Spacer(Modifier.height(16.dp))
        AppCard(Modifier.fillMaxWidth()) {
            OutlinedTextField(
                value = no.value,
                onValueChange = { no.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("群号") },
                singleLine = true, shape = AppShapes.field,
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = it.uppercase(Locale.ROOT) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("开通卡密") },
                placeholder = { Text("QB-XXXXX-XXXXX-XXXXX") },
                singleLine = true, shape = AppShapes.field,
            )
            Spacer(Modifier.height(10.dp))
            Text("卡密向管理员索取；开通后该群由所选机器人提供服务。", color = extra.muted, style = AppTextStyles.labelRegular)
            Spacer(Modifier.height(16.dp))
            // 机器人、群号、卡密缺一不可
            PrimaryActionButton(
                text = "确认开通",
                onClick = { vm.openGroup(botId.value, no.value.trim(), code.value.trim()) },
                enabled = botId.value.isNotBlank() && no.value.isNotBlank() && code.value.isNotBlank(),
                busy = state.busy,
            )
        }
    }
}
