package com.landelor.qqbot

import androidx.lifecycle.viewModelScope
import com.landelor.qqbot.data.ApiException
import com.landelor.qqbot.data.GameZoneMappers
import com.landelor.qqbot.data.QrLoginClient
import com.landelor.qqbot.data.QrLoginScanInfo
import com.landelor.qqbot.data.SmsChannelInfo
import com.landelor.qqbot.data.SmsChannelMappers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** 后端动作的公共流程：[busy] 切换忙碌标记，成功后执行 [after] 并提示
 *  [okMsg]（空串不提示）；失败写入 error，401 强制登出，[onFail] 收到错误信息。 */
internal fun AppViewModel.botCall(
    okMsg: String,
    call: suspend () -> JSONObject,
    busy: (AppUiState, Boolean) -> AppUiState = { s, b -> s.copy(busy = b) },
    onFail: (String) -> Unit = {},
    after: (JSONObject) -> Unit = { refresh() },
) {
    viewModelScope.launch {
        patch { busy(it, true).copy(error = null) }
        try {
            val resp = call()
            patch { busy(it, false) }
            after(resp)
            if (okMsg.isNotBlank()) showToast(okMsg)
        } catch (e: Exception) {
            patch { busy(it, false) }
            if ((e as? ApiException)?.code == 401) forceLogout("登录已失效，请重新登录")
            else patch { it.copy(error = e.message ?: "请求失败") }
            onFail(e.message ?: "请求失败")
        }
    }
}

// ==== 机器人实例 ====

fun AppViewModel.refreshAvatars() = botCall("头像已刷新", { repo.refreshAvatars() })

fun AppViewModel.refreshBotProfile(botId: String) = botCall("机器人资料已同步", { repo.botProfileRefresh(botId) })

/** 测试连接：提示服务端给出的结果。 */
fun AppViewModel.testBot(botId: String) = botCall("", { repo.testBot(botId) }) { resp ->
    showToast(resp.optString("msg", "测试完成"))
    refresh()
}

fun AppViewModel.saveBots(bots: JSONArray, successMsg: String) = botCall(successMsg, { repo.saveBots(bots) })

// ==== 游戏分区 ====

private val zoneBusy: (AppUiState, Boolean) -> AppUiState = { s, b -> s.copy(gameZoneBusy = b) }

fun AppViewModel.loadGameZones() = botCall("", { repo.gameZones() }, zoneBusy) { resp ->
    val o = GameZoneMappers.overview(resp)
    patch { it.copy(
        gameZones = o.zones, gameZoneActiveId = o.activeId, gameSignActive = o.signActive,
        gameSignExpireText = o.signExpireText, gameZoneVersions = o.versions, gameZoneCanLocal = o.canLocal,
        gameZoneLoaded = true,
    ) }
}

fun AppViewModel.saveGameZone(id: String, name: String, enabled: Boolean, config: JSONObject) =
    botCall("分区已保存", { repo.gameZoneSave(id, name, enabled, config) }, zoneBusy) {
        patch { it.copy(gameZoneSaveTick = it.gameZoneSaveTick + 1) }
        loadGameZones()
    }

fun AppViewModel.deleteGameZone(id: String) = botCall("分区已删除", { repo.gameZoneDelete(id) }, zoneBusy) { loadGameZones() }

/** 设为默认分区后刷新分区与账号信息。 */
fun AppViewModel.setActiveGameZone(id: String) = botCall("已设为默认分区", { repo.gameZoneSetActive(id) }, zoneBusy) {
    loadGameZones()
    gameBindScopeSave()
}

/** 兑换签到系统卡密（SG-）。 */
fun AppViewModel.redeemSignCard(code: String) = botCall("签到系统已开通", { repo.signCardRedeem(code) }) {
    loadGameZones()
    viewModelScope.launch { refreshMe(true) }
}

// ==== 短信通道 ====

private val smsBusy: (AppUiState, Boolean) -> AppUiState = { s, b -> s.copy(smsChannelBusy = b) }

/** 读取线上短信通道配置；失败时以 ok = false 的快照告诉页面（无权限为 "forbidden"）。 */
fun AppViewModel.smsChannelCheck() {
    viewModelScope.launch {
        patch { it.copy(smsChannelBusy = true) }
        try {
            val info = SmsChannelMappers.channel(repo.smsBaoCheck())
            patch { it.copy(smsChannelBusy = false, smsChannel = info) }
        } catch (e: Exception) {
            val code = (e as? ApiException)?.code
            patch { it.copy(smsChannelBusy = false, smsChannel = SmsChannelInfo(ok = false, error = if (code == 403) "forbidden" else e.message ?: "读取失败")) }
            if (code == 401) forceLogout("登录已失效，请重新登录")
        }
    }
}

fun AppViewModel.smsChannelDiag(mobile: String, charset: String, customContent: String?) =
    botCall("", { repo.smsBaoDiag(mobile, customContent.orEmpty(), charset) }, smsBusy) { resp ->
        patch { it.copy(smsDiag = SmsChannelMappers.diag(resp)) }
    }

// ==== 扫码登录电脑端 ====

fun AppViewModel.qrLoginScan(ticket: String, cb: (QrLoginScanInfo?, String) -> Unit) {
    viewModelScope.launch {
        try {
            cb(QrLoginClient.scan(ticket, session.token), "")
        } catch (e: Exception) {
            if ((e as? ApiException)?.code == 401) forceLogout("登录已失效，请重新登录")
            cb(null, e.message ?: "识别失败")
        }
    }
}

/** 确认登录（[withAuth] = 一并授权）。 */
fun AppViewModel.qrLoginConfirm(info: QrLoginScanInfo, withAuth: Boolean, cb: (Boolean, String) -> Unit) {
    viewModelScope.launch {
        try {
            cb(true, QrLoginClient.confirm(info.ticket, session.token, withAuth))
        } catch (e: Exception) {
            if ((e as? ApiException)?.code == 401) forceLogout("登录已失效，请重新登录")
            cb(false, e.message ?: "确认失败")
        }
    }
}

fun AppViewModel.qrLoginConfirm(ticket: String, cb: (Boolean, String) -> Unit) = qrLoginConfirm(QrLoginScanInfo(ticket = ticket), false, cb)
