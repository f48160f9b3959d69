/*
 * Holds one group member's record and maps its role string to a display label.
 */
package com.landelor.qqbot.data

data class GroupMember(
    val groupNo: String = "",
    val qq: String = "",
    val nick: String = "",
    val role: String = "member",
    val level: Int = 0,
    val joinAt: Long = 0L,
    val lastSent: Long = 0L,
    val msgCount: Int = 0,
    val signCount: Int = 0,
    val source: String = "local",
) {
    /**
     * Only "owner" and "admin" get their own labels; any other role, including unknown values,
     * shows as an ordinary member.
     */
    val roleLabel: String get() = when (role) {
        "owner" -> "群主"
        "admin" -> "管理员"
        else -> "成员"
    }
}
