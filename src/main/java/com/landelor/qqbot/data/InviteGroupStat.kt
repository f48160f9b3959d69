package com.landelor.qqbot.data

// 群聊统计
data class InviteGroupStat(
    val no: String = "",
    val name: String = "",
    val inviteCount: Int = 0,
    val leaveCount: Int = 0,
    val kickCount: Int = 0,
    val validCount: Int = 0,
    val inviterCount: Int = 0
)
