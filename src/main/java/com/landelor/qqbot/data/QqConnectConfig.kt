package com.landelor.qqbot.data

/** QQ 互联后台配置（管理员查看）。 */
data class QqConnectConfig(
    val enabled: Boolean = false,
    val appId: String = "",
    val appKeySet: Boolean = false,
    val callback: String = "",
    val allowRegister: Boolean = true,
    val mailEnabled: Boolean = false,
    val curl: Boolean = false,
    val pageExists: Boolean = false,
)
