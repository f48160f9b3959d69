/*
 * Holds one account's invite data: its own code, invite history, rewards and registration codes,
 * plus counts worked out from the registration-code list.
 */
package com.landelor.qqbot.data

data class InviteInfo(
    val code: String = "",                     // 邀请码
    val count: Int = 0,                         // 邀请次数
    val invitedBy: String = "",                 // 邀请人
    val logs: List<InviteLogItem> = emptyList(), // 邀请记录
    val rewards: List<InviteRewardItem> = emptyList(), // 邀请奖励
    val maxTotalInvites: Int = 0,               // 系统邀请码总额度
    val inviteCodes: List<InviteCodeItem> = emptyList(), // 账号注册邀请码
    val invitedUsers: List<InvitedUser> = emptyList()    // 用邀请码注册的用户
) {
    /**
     * Recomputed on every read from inviteCodes, so it is not a constructor field and takes no
     * part in equals or copy.
     */
    val totalInviteCount get() = inviteCodes.size
    val usedInviteCount get() = inviteCodes.count { it.used }
    /**
     * Five codes with two marked used gives 3; maxTotalInvites and count play no part in this.
     */
    val usableInviteCount get() = totalInviteCount - usedInviteCount
}

/** 账号注册邀请码。 */
data class InviteCodeItem(
    val code: String = "",
    val createTime: String = "",
    val used: Boolean = false
)

/** 通过邀请码注册的用户。 */
data class InvitedUser(
    val username: String = "",
    val role: String = "",
    val createdAt: String = "",
    val lastActiveAt: String = ""
)
