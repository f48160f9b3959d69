/*
 * Renders the body of two WeCom cards in Compose: a per-group card showing a group's number,
 * chatid and grant status with admin grant buttons, and a callback card showing the endpoint and
 * token with reset and self-check buttons. Both classes take the screen's MutableState holders in
 * their constructors and read or write them during composition and in button callbacks, so
 * whichever screen owns the state sees the changes. Each button sets the shared busy flag before
 * its view-model call and clears it in the callback, which disables every button that reads busy
 * until the reply arrives. After a grant reply, the group card reloads all holders through
 * loadWecom; after a successful token reset, the callback card passes the returned JSON and all
 * holders to applyConf.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.wecomGrantAdmin
import com.landelor.qqbot.data.WecomBindInfo
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

import kotlin.Pair

import org.json.JSONObject
import androidx.compose.material3.Text
import com.landelor.qqbot.wecomSelfcheck
import com.landelor.qqbot.wecomTokenReset
import com.landelor.qqbot.data.WecomConfInfo
import com.landelor.qqbot.ui.components.InfoRow

/**
 * Card body for one WeCom group. Its operator invoke takes the card's ColumnScope, so an instance
 * can be called straight from card content. The screen's state holders are handed through so each
 * grant action can reload them all.
 */
internal class WecomCardContent(
    private val group: JSONObject,
    private val extra: ExtraColors,
    private val scheme: ColorScheme,
    private val isAdminConf: MutableState<Boolean>,
    private val vm: AppViewModel,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val confRaw: MutableState<JSONObject?>,
    private val enabled: MutableState<Boolean>,
    private val corpId: MutableState<String>,
    private val cbToken: MutableState<String>,
    private val aesKey: MutableState<String>,
    private val replyMode: MutableState<String>,
    private val binds: MutableState<List<WecomBindInfo>>,
    private val groupOptions: MutableState<List<Pair<String, String>>>,
    private val token: MutableState<String>,
    private val endpoint: MutableState<String>,
    private val grantsRaw: MutableState<List<JSONObject>>,
    private val logsRaw: MutableState<List<JSONObject>>,
) {
        /**
         * Draws a header row for the group and, only when isAdminConf is true, a row of three
         * grant buttons; appCardScope is the card's ColumnScope, so the header and button rows
         * stack vertically inside the card.
         */
        @Composable
        operator fun invoke(appCardScope: ColumnScope) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Weight 1f makes the title column take the space left over, which pushes
                        // the status chip to the row's right edge.
                        Column(Modifier.weight(1f)) {
                            // optString falls back to "-" when the key is absent, so a group
                            // object without groupNo or chatid still renders.
                            androidx.compose.material3.Text("群 ${group.optString("groupNo", "-")}", color = scheme.onSurface, style = AppTextStyles.titleMedium)
                            androidx.compose.material3.Text("chatid ${group.optString("chatid", "-")}", color = extra.muted, style = AppTextStyles.labelRegular)
                        }
                        // Chip text priority: permanent gives "永久"; otherwise expireText if the
                        // key exists; otherwise active true gives "生效中" and false gives "未开通". The
                        // colour depends only on active, so permanent=true with active=false shows
                        // "永久" in the muted colour.
                        val permanent = group.optBoolean("permanent", false)
                        StatusChip(
                            text = if (permanent) "永久" else group.optString("expireText", if (group.optBoolean("active", false)) "生效中" else "未开通"),
                            color = if (group.optBoolean("active", false)) extra.success else extra.muted,
                        )
                    }
                    // isAdminConf is read during composition, so when a reload changes it the
                    // button row appears or disappears on the next recomposition.
                    if (isAdminConf.value) {
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Grants 30 days by sending {chatid, days: 30}. The callback ignores
                            // the success flag: it clears busy, toasts whatever message comes
                            // back, and reloads either way.
                            OutlinedButton(
                                onClick = {
                                    busy.value = true
                                    vm.wecomGrantAdmin(JSONObject().put("chatid", group.optString("chatid")).put("days", 30)) { _, msg ->
                                        busy.value = false
                                        vm.showToast(msg)
                                        // The reload passes every holder, isAdminConf included, so
                                        // the group list, the grant status and button visibility
                                        // all come from fresh data after each grant.
                                        loadWecom(vm, loading, err, confRaw, enabled, corpId, cbToken, aesKey, replyMode, binds, groupOptions, token, endpoint, grantsRaw, logsRaw, isAdminConf)
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                enabled = !busy.value,
                                shape = AppShapes.button,
                            ) { androidx.compose.material3.Text("30天") }
                            // Sends {chatid, permanent: true} with no days field, and reaches the
                            // same reply handling as the 30-day button.
                            OutlinedButton(
                                onClick = {
                                    busy.value = true
                                    vm.wecomGrantAdmin(JSONObject().put("chatid", group.optString("chatid")).put("permanent", true)) { _, msg ->
                                        busy.value = false
                                        vm.showToast(msg)
                                        loadWecom(vm, loading, err, confRaw, enabled, corpId, cbToken, aesKey, replyMode, binds, groupOptions, token, endpoint, grantsRaw, logsRaw, isAdminConf)
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                enabled = !busy.value,
                                shape = AppShapes.button,
                            ) { androidx.compose.material3.Text("永久") }
                            // Sends {chatid, revoke: true}. The reply handling and reload are the
                            // same as for the other two buttons.
                            OutlinedButton(
                                onClick = {
                                    busy.value = true
                                    vm.wecomGrantAdmin(JSONObject().put("chatid", group.optString("chatid")).put("revoke", true)) { _, msg ->
                                        busy.value = false
                                        vm.showToast(msg)
                                        loadWecom(vm, loading, err, confRaw, enabled, corpId, cbToken, aesKey, replyMode, binds, groupOptions, token, endpoint, grantsRaw, logsRaw, isAdminConf)
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                enabled = !busy.value,
                                shape = AppShapes.button,
                            ) { androidx.compose.material3.Text("关闭") }
                        }
                    }
        }
}

/**
 * Body of the WeCom callback card: endpoint details plus the token reset and self-check buttons.
 */
internal class WecomCallbackCardContent(
    private val conf: WecomConfInfo,
    private val extra: ExtraColors,
    private val endpoint: MutableState<String>,
    private val token: MutableState<String>,
    private val vm: AppViewModel,
    private val busy: MutableState<Boolean>,
    private val confRaw: MutableState<JSONObject?>,
    private val enabled: MutableState<Boolean>,
    private val corpId: MutableState<String>,
    private val cbToken: MutableState<String>,
    private val aesKey: MutableState<String>,
    private val replyMode: MutableState<String>,
    private val binds: MutableState<List<WecomBindInfo>>,
    private val groupOptions: MutableState<List<Pair<String, String>>>,
    private val grantsRaw: MutableState<List<JSONObject>>,
    private val logsRaw: MutableState<List<JSONObject>>,
    private val isAdminConf: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val selfCheck: MutableState<String?>,
) {
    /**
     * Shows three info rows, a setup hint once an endpoint exists, and a button row; the appCard
     * parameter is not read in the body.
     */
    @Composable
    operator fun invoke(appCard: ColumnScope) {
        // A blank endpoint shows "保存后自动生成" instead of an empty value.
        InfoRow(
            "回调 URL",
            endpoint.value.ifBlank { "保存后自动生成" },
        )
        // The isolation token comes from the token holder, which the reset button below changes
        // through applyConf.
        InfoRow(
            "隔离 token",
            token.value.ifBlank { "-" },
        )
        // Unlike the other rows, this value comes from the immutable conf passed in, not from a
        // state holder, so it only changes when a new instance is built.
        InfoRow(
            "最近验证",
            conf.lastVerifyAt.ifBlank { "尚未验证" },
        )
        // The setup hint appears only once an endpoint is present, because before that there is no
        // URL to paste.
        if (endpoint.value.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                "将上方 URL 填入企业微信管理后台「接收消息」的 URL，Token 与 EncodingAESKey 用下方官方凭据。",
                color = extra.muted,
                style = AppTextStyles.labelRegular,
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Requests a new token; busy blocks both buttons until the callback runs.
            OutlinedButton(
                onClick = {
                    busy.value = true
                    vm.wecomTokenReset { ok, json ->
                        busy.value = false
                        // On success the reply string is parsed into a JSONObject and handed to
                        // applyConf along with every holder, so endpoint and token can change in
                        // place.
                        if (ok) {
                            applyConf(
                                confRaw = confRaw,
                                enabled = enabled,
                                corpId = corpId,
                                cbToken = cbToken,
                                token = token,
                                aesKey = aesKey,
                                replyMode = replyMode,
                                binds = binds,
                                groupOptions = groupOptions,
                                endpoint = endpoint,
                                grantsRaw = grantsRaw,
                                logsRaw = logsRaw,
                                isAdminConf = isAdminConf,
                                json = JSONObject(json),
                            )
                            // The toast text tells the user the old callback address stops working
                            // at once.
                            vm.showToast("已重置 token，旧地址立即失效")
                        } else {
                            // On failure the raw reply string is stored in err and no holder is
                            // changed through applyConf.
                            err.value = json
                        }
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !busy.value,
                shape = AppShapes.button,
            ) {
                Text("重置 token")
            }
            // Runs the server self-check; like the reset button it shares the busy flag.
            OutlinedButton(
                onClick = {
                    busy.value = true
                    vm.wecomSelfcheck { ok, json ->
                        busy.value = false
                        // A successful reply is stored as a raw string in selfCheck for the screen
                        // to show, and a failure goes to err, the same as the reset path.
                        if (ok) {
                            selfCheck.value = json
                        } else {
                            err.value = json
                        }
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !busy.value,
                shape = AppShapes.button,
            ) {
                Text("自检")
            }
        }
    }
}
