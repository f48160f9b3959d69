/*
 * Renders a full-width bar holding one primary button that validates the bot form and saves a
 * single bot entry. The caller owns every field's state. Clicking reads the current values, writes
 * any validation message to errorText, and otherwise builds one JSON bot object. That object is
 * appended to the bot array or replaces an entry in it. The code then sets submitted and passes
 * the whole array to the view model's saveBots.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.saveBots
import com.landelor.qqbot.ui.components.PrimaryActionButton
import kotlin.random.Random
import org.json.JSONObject

/**
 * Field states are read through .value only when the button is clicked, so each save uses the
 * latest edits without rebuilding this object.
 */
class BotEditScreenContent(
    private val cs: ColorScheme,
    private val isNew: Boolean,
    private val nick: MutableState<String>,
    private val platform: MutableState<String>,
    private val appId: MutableState<String>,
    private val appSecret: MutableState<String>,
    private val qq: MutableState<String>,
    private val uiState: State<AppUiState>,
    private val index: Int,
    private val enabled: MutableState<Boolean>,
    private val note: MutableState<String>,
    private val addFriendUrl: MutableState<String>,
    private val inviteGroupUrl: MutableState<String>,
    private val avatar: MutableState<String>,
    private val apiBase: MutableState<String>,
    private val sandbox: MutableState<Boolean>,
    private val autoGroup: MutableState<Boolean>,
    private val protocol: MutableState<String>,
    private val endpoint: MutableState<String>,
    private val vm: AppViewModel,
    private val errorText: MutableState<String?>,
    private val submitted: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        val modifier = Modifier.fillMaxWidth().background(cs.surface)
        val s = if (isNew) "创建机器人" else "保存配置"
        // The keys are the state holders themselves, not their values, so typing does not recreate
        // the lambda; the lambda still sees fresh values because it reads .value on each click.
        val onClick: () -> Unit = remember(
            isNew,
            nick,
            platform,
            appId,
            appSecret,
            qq,
            uiState,
            index,
            enabled,
            note,
            addFriendUrl,
            inviteGroupUrl,
            avatar,
            apiBase,
            sandbox,
            autoGroup,
            protocol,
            endpoint,
            vm
        ) {
            {
                // Only the first failing rule is reported: a blank nick and a blank AppID on an
                // official bot show only the nick message. AppSecret is required only when
                // creating an official bot.
                val inputError = when {
                    nick.value.isBlank() -> "请填写机器人昵称"
                    platform.value == "official" && appId.value.isBlank() -> "请填写 AppID"
                    platform.value == "official" && isNew && appSecret.value.isBlank() -> "新增官方机器人必须填写 AppSecret"
                    platform.value == "onebot" && qq.value.isBlank() -> "请填写机器人 QQ 号"
                    else -> null
                }
                if (inputError != null) {
                    errorText.value = inputError
                } else {
                    errorText.value = null
                    val arr = uiState.value.rawData.rawBotArray()
                    // The stored entry is copied through a string round trip, so keys this form
                    // does not edit, such as id and the message counters, are kept; an
                    // out-of-range index starts from an empty object.
                    val existing = if (!isNew && index < arr.length()) {
                        arr.optJSONObject(index)?.let { JSONObject(it.toString()) } ?: JSONObject()
                    } else {
                        JSONObject()
                    }
                    existing.put("platform", platform.value)
                    existing.put("nick", nick.value.trim())
                    existing.put("enabled", enabled.value)
                    existing.put("note", note.value.trim())
                    existing.put("addFriendUrl", addFriendUrl.value.trim())
                    existing.put("inviteGroupUrl", inviteGroupUrl.value.trim())
                    // A blank avatar removes the key instead of storing an empty string.
                    if (avatar.value.trim().isNotBlank()) {
                        existing.put("avatar", avatar.value.trim())
                    } else {
                        existing.remove("avatar")
                    }
                    // Any platform other than "official" takes the else branch. Each branch
                    // removes the other platform's keys, so a bot that switches platform keeps no
                    // stale fields.
                    if (platform.value == "official") {
                        existing.put("appId", appId.value.trim())
                        // Official bots store the AppID under qq as well.
                        existing.put("qq", appId.value.trim())
                        // A blank API base falls back to the official API host.
                        existing.put("apiBase", apiBase.value.trim().ifBlank { "https://api.sgroup.qq.com" })
                        existing.put("sandbox", sandbox.value)
                        existing.put("autoGroup", autoGroup.value)
                        // ifBlank runs before trim, so an empty or whitespace-only secret is
                        // stored as the fixed asterisk string.
                        existing.put("appSecret", appSecret.value.ifBlank { "********" }.trim())
                        existing.remove("endpoint")
                        existing.remove("protocol")
                    } else {
                        existing.put("qq", qq.value.trim())
                        existing.put("protocol", protocol.value)
                        existing.put("endpoint", endpoint.value.trim())
                        existing.remove("appSecret")
                        existing.remove("appId")
                        existing.remove("apiBase")
                        existing.remove("sandbox")
                        existing.remove("autoGroup")
                    }
                    if (isNew) {
                        // id = current time in millis followed by a three-digit random suffix
                        val suffix = Random.nextInt(0, 1000).let { "%03d".format(it) }
                        existing.put("id", System.currentTimeMillis().toString() + suffix)
                        // New bots start offline with zero message counts and a "-" uptime.
                        existing.put("online", false)
                        existing.put("msgToday", 0)
                        existing.put("totalMsg", 0)
                        existing.put("uptime", "-")
                        // New bots are appended at the end of the array.
                        arr.put(existing)
                    } else if (index < arr.length()) {
                        // When editing with an index outside the array, nothing is written, but
                        // saveBots below still runs with the unchanged array.
                        arr.put(index, existing)
                    }
                    // submitted is set before the save call.
                    submitted.value = true
                    vm.saveBots(arr, if (isNew) "机器人已添加" else "机器人配置已保存")
                }
            }
        }
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            // The button's busy state follows the shared UI state.
            PrimaryActionButton(s, onClick, busy = uiState.value.busy)
        }
    }
}
