/*
 * Builds the redeem card body inside the caller's Column: a fixed intro line, then either a
 * warning when no group mappings exist or a room picker, a code field and a redeem button. The
 * caller owns every piece of state and passes it in as MutableState holders, so picking a room,
 * typing a code and pressing the button write to state the rest of the screen can read. The button
 * is the only path that passes those holders on to doRedeem.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.WecomBindInfo
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors
import org.json.JSONObject
import java.util.Locale

// Card content for redeeming WX- channel codes against a mapped WeChat group.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.WxScreenRedeemContent(
    colorScheme: ColorScheme,
    extraColors: ExtraColors,
    vm: AppViewModel,
    binds: MutableState<List<WecomBindInfo>>,
    redeemRoom: MutableState<String>,
    redeemCode: MutableState<String>,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    err: MutableState<String>,
    confRaw: MutableState<JSONObject>,
    enabled: MutableState<Boolean>,
    riskAccepted: MutableState<Boolean>,
    endpoint: MutableState<String>,
    groupOptions: MutableState<List<Pair<String, String>>>,
    grants: MutableState<List<JSONObject>>,
    logs: MutableState<List<JSONObject>>,
    isAdmin: MutableState<Boolean>
) {
    Text(
        text = "使用 WX- 开头的微信渠道卡密，为下面已映射的微信群开通 / 续期授权。",
        color = colorScheme.onSurface,
        style = AppTextStyles.bodyMedium
    )
    Spacer(modifier = Modifier.height(12.dp))
    // The empty check reads binds.value on each recomposition, so the picker appears as soon as
    // the caller fills the list.
    when {
        binds.value.isEmpty() -> {
            Text(
                text = "请先在下方添加微信群映射。",
                color = extraColors.warning,
                style = AppTextStyles.labelRegular
            )
        }

        else -> {
            // This state lives only inside the else branch, so if binds becomes empty and later
            // fills again, the menu starts closed.
            val menuExp = remember { mutableStateOf(false) }
            ExposedDropdownMenuBox(
                expanded = menuExp.value,
                onExpandedChange = remember {
                    { it: Boolean ->
                        menuExp.value = it
                    }
                }
            ) {
                // RedeemRoomMenu gets the same holders, so the room it sets lands in redeemRoom,
                // which doRedeem later receives.
                RedeemRoomMenu(
                    binds = binds,
                    redeemRoom = redeemRoom,
                    menuExpanded = menuExp
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            OutlinedTextField(
                value = redeemCode.value,
                onValueChange = remember {
                    { it: String ->
                        redeemCode.value = it.uppercase(Locale.ROOT)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("卡密") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                shape = AppShapes.field
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Only busy and the code are checked: a code of "   " or any state with busy true
            // disables the button, while the selected room plays no part here.
            val canRedeem = !busy.value && redeemCode.value.isNotBlank()
            Button(
                onClick = remember(vm) {
                    {
                        doRedeem(
                            vm = vm,
                            redeemCode = redeemCode,
                            redeemRoom = redeemRoom,
                            busy = busy,
                            loading = loading,
                            err = err,
                            confRaw = confRaw,
                            enabled = enabled,
                            riskAccepted = riskAccepted,
                            endpoint = endpoint,
                            binds = binds,
                            groupOptions = groupOptions,
                            grants = grants,
                            logs = logs,
                            isAdmin = isAdmin
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canRedeem
            ) {
                Text("兑换")
            }
        }
    }
}
