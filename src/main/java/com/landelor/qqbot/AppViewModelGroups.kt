package com.landelor.qqbot

import androidx.lifecycle.viewModelScope
import com.landelor.qqbot.data.ApiException
import com.landelor.qqbot.data.ExtraMappers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** 群与授权动作的公共流程：busy 期间执行 [call]；成功后执行 [after] 并提示 [okMsg]（空串不提示）；
 *  失败（含卡密被拒）写入 error，401 强制登出。 */
private fun AppViewModel.groupCall(okMsg: String, call: suspend () -> JSONObject, after: (JSONObject) -> Unit = { refresh() }) {
    viewModelScope.launch {
        patch { it.copy(busy = true) }
        try {
            val resp = call()
            patch { it.copy(busy = false) }
            after(resp)
            if (okMsg.isNotBlank()) showToast(okMsg)
        } catch (e: Exception) {
            patch { it.copy(busy = false) }
            if ((e as? ApiException)?.code == 401) forceLogout("登录已失效，请重新登录")
            else patch { it.copy(error = e.message ?: "请求失败") }
        }
    }
}

/** 启用 / 停用群服务；以服务端回的 enabled 更新该群。 */
fun AppViewModel.toggleGroup(no: String) = groupCall("", { repo.toggleGroup(no) }) { resp ->
    val on = resp.optBoolean("enabled")
    patch { s -> s.copy(snapshot = s.snapshot.copy(groups = s.groups.map { if (it.number == no) it.copy(enabled = on) else it })) }
    showToast(if (on) "群服务已启用" else "群服务已停用")
}

/** 保存一个配置集合（rules、signin ...），成功后重新拉取 boot。 */
fun AppViewModel.saveCollection(collection: String, value: JSONArray, successMsg: String) =
    groupCall(successMsg, { repo.saveCollection(collection, value) })

fun AppViewModel.bindGroupBot(groupNo: String, botId: String) = groupCall("已绑定机器人", { repo.groupBindBot(groupNo, botId) })

fun AppViewModel.deleteGroup(groupNo: String) = groupCall("群已删除", { repo.groupDelete(groupNo) })

/** 用卡密开通新群。 */
fun AppViewModel.openGroup(botId: String, no: String, code: String) = groupCall("开通成功", { repo.groupOpen(botId, no, code) })

fun AppViewModel.renewGroup(groupNo: String, code: String) = groupCall("续费成功", { repo.groupRenew(groupNo, code) }) {
    refresh(); loadLicense()
}

/** 授权总览：按群授权列表与卡密记录。 */
fun AppViewModel.loadLicense() = groupCall("", { repo.licenseInfo() }) { resp ->
    patch { s -> s.copy(snapshot = s.snapshot.copy(licenseGroups = ExtraMappers.licenseGroups(resp), cardLogs = ExtraMappers.cardLogs(resp))) }
}

/** 「领取卡密」弹层的开关与兑换。 */
fun AppViewModel.openRedeemSheet() = patch { it.copy(redeemSheetOpen = true) }

fun AppViewModel.closeRedeemSheet() = patch { it.copy(redeemSheetOpen = false) }

fun AppViewModel.redeemCard(code: String) = groupCall("领取成功", { repo.cardRedeem("", code) }) {
    closeRedeemSheet(); refresh()
}
