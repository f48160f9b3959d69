/*
 * Renders the WeCom binding part of a screen: one row per entry in binds showing its chatid and
 * site group number with a remove button, then a text field and a save button for adding a new
 * room. All state lives in MutableState holders handed in by the caller, so the rows and buttons
 * recompose whenever those holders change. Both click handlers pass the holders themselves, not
 * their values, to removeBind and addBind. The busy flag disables every button.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.WecomBindInfo
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors
import org.json.JSONObject

/**
 * Keeps no state of its own; every field is either a shared holder or a theme value supplied by
 * the caller.
 */
internal class WxScreenColumnContent(
    private val vm: AppViewModel,
    private val binds: MutableState<List<WecomBindInfo>>,
    private val extra: ExtraColors,
    private val cs: ColorScheme,
    private val busy: MutableState<Boolean>,
    private val enabled: MutableState<Boolean>,
    private val riskAccepted: MutableState<Boolean>,
    private val confRaw: MutableState<JSONObject>,
    private val endpoint: MutableState<String>,
    private val groupOptions: MutableState<List<Pair<String, String>>>,
    private val grants: MutableState<List<JSONObject>>,
    private val logs: MutableState<List<JSONObject>>,
    private val isAdmin: MutableState<Boolean>,
    private val redeemRoom: MutableState<String>,
    private val err: MutableState<String>,
    private val newRoom: MutableState<String>,
) {
    @androidx.compose.runtime.Composable
    fun androidx.compose.foundation.layout.ColumnScope.Content() {
            binds.value.forEach { b ->
                val onRemove = remember(vm, b) {
                    { removeBind(vm, binds, busy, enabled, riskAccepted, confRaw, endpoint, groupOptions, grants, logs, isAdmin, redeemRoom, err, b) }
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the text column all width left over after the icon, pushing
                    // the remove button to the row's end.
                    Column(Modifier.weight(1f)) {
                        Text(b.chatid, color = cs.onSurface, style = AppTextStyles.bodyMedium)
                        Text("站点群号 ${b.groupNo}", color = extra.muted, style = AppTextStyles.labelRegular)
                    }
                    IconButton(
                        onClick = onRemove,
                        enabled = !busy.value,
                    ) {
                        WxScreenIconContent(extra)
                    }
                }
                HorizontalDivider(color = extra.outlineSoft)
            }

            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = newRoom.value,
                onValueChange = { newRoom.value = it.trim() },
                modifier = Modifier.fillMaxWidth(),
                label = { WxNewRoomLabel() },
                singleLine = true,
                shape = AppShapes.field,
            )
            Spacer(Modifier.height(10.dp))
            // Keyed only on vm; this is still current because it captures holders whose values are
            // read when clicked.
            val onAdd = remember(vm) {
                { addBind(vm, newRoom, binds, busy, enabled, riskAccepted, confRaw, endpoint, groupOptions, grants, logs, isAdmin, redeemRoom, err) }
            }
            OutlinedButton(
                onClick = onAdd,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value && newRoom.value.isNotBlank(),
            ) {
                WxSaveBindLabel()
            }
    }
}
