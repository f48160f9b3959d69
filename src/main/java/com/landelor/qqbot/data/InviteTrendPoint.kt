/*
 * Immutable date-and-count pair whose defaults are an empty string and zero.
 */
package com.landelor.qqbot.data

data class InviteTrendPoint(
    val date: String = "",
    val count: Int = 0
)
