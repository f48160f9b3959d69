package com.landelor.qqbot.data

/**
 * Every field has a default, so InviteInfo() builds an empty record.
 */
data class InviteInfo(
    val code: String = "",                     // 邀请码
    val count: Int = 0,                         // 邀请次数
    val invitedBy: String = "",                 // 邀请人
    val logs: List<InviteLogItem> = emptyList(), // 邀请记录
    val rewards: List<InviteRewardItem> = emptyList() // 邀请奖励
)
