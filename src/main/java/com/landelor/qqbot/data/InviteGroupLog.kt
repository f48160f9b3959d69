package com.landelor.qqbot.data

// 群聊邀请日志
data class InviteGroupLog(
    val groupNo: String = "",
    val groupName: String = "",
    val inviterQq: String = "",
    val inviterNick: String = "",
    val memberQq: String = "",
    val memberNick: String = "",
    val joinTime: String = "",
    val status: String = "",
    val leaveType: String = "",
    val leaveTime: String = ""
)
