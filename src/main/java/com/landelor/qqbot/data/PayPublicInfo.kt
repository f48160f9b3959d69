package com.landelor.qqbot.data

/** 支付配置 */
data class PayPublicInfo(
    val enabled: Boolean = false,
    val configured: Boolean = false,
    val types: List<PayTypeInfo> = emptyList(),
    val wxMethods: List<String> = emptyList(),
    val aliMethods: List<String> = emptyList(),
    val qj45Methods: List<String> = emptyList(),
    val qj45Types: List<Pair<String, String>> = emptyList(),
    val qj45Default: String = "alipay",
    val orderTtl: Int = 30,
)
