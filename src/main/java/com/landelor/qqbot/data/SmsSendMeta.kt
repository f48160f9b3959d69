package com.landelor.qqbot.data

/** 短信测试发送结果。*/
data class SmsSendMeta(
    val ok: Boolean = false,
    val elapsedMs: Int = 0,                 // 发起 → 回包耗时
    val gatewayCode: String = "",           // 网关返回码
    val ttlMinutes: Int = 10
)
