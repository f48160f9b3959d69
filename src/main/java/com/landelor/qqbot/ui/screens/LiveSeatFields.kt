/*
 * Renders the form for creating a live-streamer seat inside a caller's Column. Every input lives
 * in a MutableState that the caller owns, so entered values survive recomposition and are shared
 * with the rest of the screen. Each field writes its text straight into its state, and nothing is
 * parsed or checked here. The button passes all these states to createSeat, along with busy,
 * loading, err, overview and the redeem, admin and config states, so that call can read and update
 * them.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.LiveOverviewInfo
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles

/**
 * Declared on ColumnScope so it can only be called inside a Column, where its children stack
 * vertically.
 */
@Composable
internal fun ColumnScope.LiveSeatFields(
    cs: ColorScheme, vm: AppViewModel, overview: MutableState<LiveOverviewInfo>,
    seatGroup: MutableState<String>, seatName: MutableState<String>,
    seatPlatform: MutableState<String>, seatRoom: MutableState<String>,
    seatMin: MutableState<String>, seatReward: MutableState<String>,
    busy: MutableState<Boolean>, loading: MutableState<Boolean>, err: MutableState<String?>,
    redeemGroup: MutableState<String>, adminGroup: MutableState<String>,
    cfgMin: MutableState<String>, cfgGrace: MutableState<String>, cfgReward: MutableState<String>,
) {
    Text("新建主播席位", color = cs.onSurface, style = AppTextStyles.titleMedium)
    Spacer(Modifier.height(10.dp))
    // The choices come from the groups in the current overview. Picking one stores it in
    // seatGroup, which also controls whether the button below is enabled.
    GroupDropdown("所属群", overview.value.groups, seatGroup.value) { seatGroup.value = it }
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(seatName.value, { seatName.value = it }, Modifier.fillMaxWidth(),
        label = { Text("主播昵称") }, singleLine = true, shape = AppShapes.field)
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top) {
        // Giving both fields weight(1f) inside the Row splits the remaining width evenly after the
        // 10 dp gap.
        OutlinedTextField(seatPlatform.value, { seatPlatform.value = it }, Modifier.weight(1f),
            label = { Text("平台") }, singleLine = true, shape = AppShapes.field)
        OutlinedTextField(seatRoom.value, { seatRoom.value = it }, Modifier.weight(1f),
            label = { Text("房间号") }, singleLine = true, shape = AppShapes.field)
    }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top) {
        // The Number keyboard is only a hint to the input method, so the state still holds
        // whatever text is typed.
        OutlinedTextField(seatMin.value, { seatMin.value = it }, Modifier.weight(1f),
            label = { Text("低保最少") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true, shape = AppShapes.field)
        OutlinedTextField(seatReward.value, { seatReward.value = it }, Modifier.weight(1f),
            label = { Text("低保补贴") },
            singleLine = true, shape = AppShapes.field)
    }
    Spacer(Modifier.height(12.dp))
    // The button is disabled while busy is true, or while seatGroup is blank or holds only
    // whitespace.
    Button(onClick = {
        createSeat(vm, seatGroup, seatName, seatPlatform, seatRoom, seatMin, seatReward,
            busy, loading, err, overview, redeemGroup, adminGroup, cfgMin, cfgGrace, cfgReward)
    }, Modifier.fillMaxWidth(), enabled = !busy.value && seatGroup.value.isNotBlank()) {
        Text("添加主播席位")
    }
}
