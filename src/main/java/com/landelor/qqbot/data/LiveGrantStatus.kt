/*
 * Immutable grant status record; statusLabel turns its flags into one display label.
 */
package com.landelor.qqbot.data

data class LiveGrantStatus(
    val no: String = "",
    val active: Boolean = false,
    val effective: Boolean = false,
    val expireAt: Long = 0,
    val expireText: String = "",
    val permanent: Boolean = false,
    val source: String = "",
) {
    /**
     * Checked in order, so permanent wins even when effective is false; any case left unmatched
     * gets the last label.
     */
    val statusLabel: String get() = when {
        permanent -> "永久有效"
        effective && active -> "已开通"
        effective -> "管理员可用"
        expireText.contains("未开通") -> "未开通"
        else -> "已到期"
    }
}
