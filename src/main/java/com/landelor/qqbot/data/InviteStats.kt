/*
 * Carries invite counters and breakdown lists, and derives page values from them; those derived
 * getters recompute on every read and stay outside the constructor and equals.
 */
package com.landelor.qqbot.data

data class InviteStats(
    val total: Int = 0,
    val leave: Int = 0,
    val kick: Int = 0,
    val valid: Int = 0,
    val rejoin: Int = 0,
    val inviters: Int = 0,
    val groupCount: Int = 0,
    val today: Int = 0,
    val week: Int = 0,
    val month: Int = 0,
    val byInviter: List<InviteInviterStat> = emptyList(),
    val byGroup: List<InviteGroupStat> = emptyList(),
    val trend: List<InviteTrendPoint> = emptyList(),
    val logs: List<InviteGroupLog> = emptyList(),
    val isAdmin: Boolean = false,
    val groupNo: String = "",
    val scope: String = "",
    val lastClearAt: String = "",
    val lastClearBy: String = ""
) {
    // 页面读的派生值：退群 = 主动退群 + 被踢，其余在群；比例为占累计入群的百分比（整数）。
    val left get() = leave + kick
    /**
     * Clamped at zero, so when leave plus kick exceeds total, inGroup reads 0 rather than a
     * negative count.
     */
    val inGroup get() = (total - left).coerceAtLeast(0)
    val validRate get() = percent(valid)
    val kickRate get() = percent(kick)
    val leaveRate get() = percent(leave)
    val activeRate get() = percent(inGroup)
    val last24h get() = today
    val last7d get() = week
    val last30d get() = month
    val dailyTrend get() = trend.map { it.date to it.count }
    val inviterRank get() = byInviter
    val recentLogs get() = logs

    /**
     * Integer division truncates, so valid 2 of total 3 gives 66; a total of zero returns 0
     * instead of dividing by zero.
     */
    private fun percent(n: Int) = if (total > 0) n * 100 / total else 0
}
