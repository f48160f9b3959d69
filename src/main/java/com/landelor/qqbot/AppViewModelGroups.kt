package com.landelor.qqbot

import com.landelor.qqbot.data.ExtraMappers
import org.json.JSONArray

/** 启用 / 停用群服务；以服务端回的 enabled 更新该群。 */
fun AppViewModel.toggleGroup(no: String) = botCall("", { repo.toggleGroup(no) }) { resp ->
    val on = resp.optBoolean("enabled")
    patch { s -> s.copy(snapshot = s.snapshot.copy(groups = s.groups.map { if (it.number == no) it.copy(enabled = on) else it })) }
    showToast(if (on) "群服务已启用" else "群服务已停用")
}

/** 保存一个配置集合（rules、signin ...），成功后重新拉取 boot。 */
fun AppViewModel.saveCollection(collection: String, value: JSONArray, successMsg: String) =
    botCall(successMsg, { repo.saveCollection(collection, value) })

fun AppViewModel.bindGroupBot(groupNo: String, botId: String) = botCall("已绑定机器人", { repo.groupBindBot(groupNo, botId) })

fun AppViewModel.deleteGroup(groupNo: String) = botCall("群已删除", { repo.groupDelete(groupNo) })

/** 用卡密开通新群。 */
fun AppViewModel.openGroup(botId: String, no: String, code: String) = botCall("开通成功", { repo.groupOpen(botId, no, code) })

fun AppViewModel.renewGroup(groupNo: String, code: String) = botCall("续费成功", { repo.groupRenew(groupNo, code) }) {
    refresh(); loadLicense()
}

/** 授权总览：按群授权列表与卡密记录。 */
fun AppViewModel.loadLicense() = botCall("", { repo.licenseInfo() }) { resp ->
    patch { s -> s.copy(snapshot = s.snapshot.copy(licenseGroups = ExtraMappers.licenseGroups(resp), cardLogs = ExtraMappers.cardLogs(resp))) }
}

/** 「领取卡密」弹层的开关与兑换。 */
fun AppViewModel.openRedeemSheet() = patch { it.copy(redeemSheetOpen = true) }

fun AppViewModel.closeRedeemSheet() = patch { it.copy(redeemSheetOpen = false) }

fun AppViewModel.redeemCard(code: String) = botCall("领取成功", { repo.cardRedeem("", code) }) {
    closeRedeemSheet(); refresh()
}
