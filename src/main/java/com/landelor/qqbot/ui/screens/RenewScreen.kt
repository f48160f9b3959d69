package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.theme.LocalExtraColors

/** 群续费：群信息、卡密输入与续费说明。 */
@Composable
fun RenewScreen(vm: AppViewModel, no: String, onBack: () -> Unit) {
    val stateHolder = vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    val group = stateHolder.value.licenseGroups.firstOrNull { it.no == no }
    val code = remember { mutableStateOf("") }
    val submitted = remember { mutableStateOf(false) }

    PageScaffold(title = "群续费", onBack = onBack) {
        AppCard(Modifier.fillMaxWidth()) { with(RenewScreenContent(cs, extra, group, no)) { Content() } }
        Spacer(Modifier.height(16.dp))
        AppCard(Modifier.fillMaxWidth()) { RenewScreenCardContent(extra, vm, no, code, submitted, stateHolder) }
        Spacer(Modifier.height(16.dp))
        AppCard(Modifier.fillMaxWidth()) { with(LicenseInfoRows(extra)) { invoke() } }
    }
}
