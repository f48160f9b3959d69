/*
 * Pairs a ticket with an access token and a savedAt long; all three default to empty or zero.
 */
package com.landelor.qqbot.data

data class QqPendingState(
    val ticket: QqTicketInfo = QqTicketInfo(),
    val accessToken: String = "",
    val savedAt: Long = 0L
)
