package com.landelor.qqbot.data

/** 扫码登录：电脑端二维码对应的待登录账号与站点。 */
data class QrLoginScanInfo(
    val ticket: String = "",
    val siteName: String = "",
    val user: String = "",
    val name: String = "",
    val nickname: String = "",
    val gosuiUid: String = "",
    val uid: String = "",
    val gender: String = "",
    val age: String = "",
    val vipLabel: String = "",
    /** 可一并授权的标题；空 = 只登录 */
    val accountLabel: String = "",
    val accountDesc: String = "",
    /** 受限提示 */
    val hint: String? = null,
)
