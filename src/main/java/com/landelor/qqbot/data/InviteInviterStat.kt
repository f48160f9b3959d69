package com.landelor.qqbot.data

// 邀请人统计
data class InviteInviterStat(
    val inviterQq: String = "",
    val inviterNick: String = "",
    val groupNo: String = "",
    val groupName: String = "",
    val inviteCount: Int = 0,
    val leaveCount: Int = 0,
    val kickCount: Int = 0,
    val validCount: Int = 0,
    val firstJoin: String = "",
    val lastJoin: String = ""
)
