/*
 * Holds a ticket string plus nickname, avatar, masked openid and expireIn; every field defaults to
 * empty or zero.
 */
package com.landelor.qqbot.data

data class QqTicketInfo(
    val ticket: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val openidMasked: String = "",
    val expireIn: Int = 0
)
