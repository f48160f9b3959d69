package com.landelor.qqbot.data

/** SMS 通道配置快照。 */
data class SmsChannelInfo(
    /** 读取是否成功；失败时 [error] 为原因（无权限为 "forbidden"） */
    val ok: Boolean = true,
    val error: String? = null,
    val enabled: Boolean = false,
    val configured: Boolean = false,
    val user: String = "",
    val api: String = "",
    val sign: String = "",
    val ttl: Int = 10,
    val daily: Int = 10,
    val allowRegister: Boolean = false,
    val mailEnabled: Boolean = false,
    val curl: Boolean = false,
    val template: String = "",
    val defaultTemplate: String = "",
    val contentSample: String = "",
    val charset: String = "",
    val productId: String = "",
    val extNo: String = "",
    val scheme: String = "",
    val balanceOk: Boolean = false,
    val sent: String = "",
    val balance: String = "",
    val balanceMsg: String = "",
    val elapsedMs: Int = 0,
    val version: String = "",
)
