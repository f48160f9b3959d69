package com.landelor.qqbot.data

/**
 * 微信扩展配置。
 *
 * 默认：enabled=false、token=""。
 */
data class WxConfInfo(
    val enabled: Boolean = false,
    val hasToken: Boolean = false,
    val riskAccepted: Boolean = false,
    val endpoint: String = "",
    val token: String = "",
    val updatedAt: String = "",
)
