/*
 * Holds one number's cast status and derives a display label from its flags.
 */
package com.landelor.qqbot.data

data class GameCastStatusInfo(
    val no: String = "",
    val active: Boolean = false,
    val effective: Boolean = false,
    val permanent: Boolean = false,
    val expireAt: Long = 0L,
    val daysLeft: Int = 0,
    val expireText: String = "",
    val source: String = "",
    val pending: Int = 0
) {
    /**
     * Branches are tried in order, so active with expireAt of -1 shows 永久 only when effective is
     * false.
     */
    val stateLabel: String get() = when {
        effective && permanent -> "已开通 · 永久"
        effective -> "已开通 · 剩 $daysLeft 天"
        active && expireAt == -1L -> "永久"
        else -> "未开通"
    }
}
