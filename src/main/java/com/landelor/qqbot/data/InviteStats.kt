package com.landelor.qqbot.data

/**
 * Every field has a default: counts are zero, lists empty, isAdmin false and strings empty, so
 * construction needs no arguments.
 */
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
)
