/*
 * Records one task's planned window, check-in and check-out times, measured minutes and verdict;
 * the Long times default to 0, and verdict starts as pending.
 */
package com.landelor.qqbot.data

data class LiveTask(
    val id: String = "",
    val seatName: String = "",
    val room: String = "",
    val planStart: Long = 0L,
    val planEnd: Long = 0L,
    val minMinutes: Int = 60,
    val reward: String = "",
    val note: String = "",
    val checkInAt: Long = 0L,
    val checkOutAt: Long = 0L,
    val actualMinutes: Int = 0,
    val verdict: String = "pending",       // pending / pass / fail / invalid
    val verdictReason: String = "",
    val verdictAt: Long = 0L,
    val claimedAt: Long = 0L,
    val createdAt: String = ""
) {
    /**
     * Maps verdict to a Chinese display label; any value other than pass, fail or invalid,
     * including pending or an unknown string, falls to the pending label.
     */
    val verdictLabel: String get() = when (verdict) {
        "pass" -> "验收合格"
        "fail" -> "未达标"
        "invalid" -> "未开播"
        else -> "待验收"
    }
}
