package com.landelor.qqbot.data

/** 签到配置 */
data class SigninConfig(
    val id: String = "",
    val groupNo: String = "",
    val enabled: Boolean = true,
    val keyword: String = "",
    val points: Int = 5,
    val streakBonus: Int = 2,
    val bonusText: String = "",
    val streakBonusDays: Int = 3,
)
