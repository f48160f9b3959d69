/*
 * Holds one group's grant state for display and turns its flags into a single status label.
 */
package com.landelor.qqbot.data

data class GroupGrantView(
    val no: String = "",
    val name: String = "",
    val active: Boolean = false,
    val effective: Boolean = false,
    val permanent: Boolean = false,
    val expireAt: Long = 0L,
    val expireText: String = "",
    val daysLeft: Int = 0,
    val legacy: Boolean = false,
    val source: String = "",
    val mode: String = "",
) {
    /**
     * Flags are checked in priority order, so permanent wins over effective, and effective wins
     * over active; an effective grant with a blank expireText shows a fixed generic label instead.
     */
    val statusLabel: String get() = when {
        permanent -> "永久有效"
        effective -> expireText.ifBlank { "已生效" }
        active -> "已开通"
        else -> "未开通"
    }
}
