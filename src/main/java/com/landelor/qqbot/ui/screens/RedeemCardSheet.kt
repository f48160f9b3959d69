package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.closeRedeemSheet
import com.landelor.qqbot.redeemCard
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

/** 「领取卡密」弹层：输入充值卡密，兑换到站点钱包。 */
@Composable
fun RedeemCardSheet(vm: AppViewModel) {
    val state by vm.state.collectAsState()
    if (!state.redeemSheetOpen) return
    var code by remember { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = { vm.closeRedeemSheet() }) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 32.dp)) {
            Text("领取卡密", style = AppTextStyles.titleLarge)
            Spacer(Modifier.height(6.dp))
            Text("兑换充值卡密领取到站点钱包", style = AppTextStyles.bodyMedium, color = LocalExtraColors.current.muted)
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("充值卡密") },
                singleLine = true, shape = AppShapes.field,
            )
            Spacer(Modifier.height(16.dp))
            PrimaryActionButton(
                text = "立即领取",
                onClick = { vm.redeemCard(code.trim()) },
                enabled = code.isNotBlank(),
                busy = state.busy,
            )
        }
    }
}
