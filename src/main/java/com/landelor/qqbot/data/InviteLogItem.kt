/*
 * Immutable record of five strings, each defaulting to empty, so it can be built with no
 * arguments.
 */
package com.landelor.qqbot.data

data class InviteLogItem(
    val time: String = "",
    val inviter: String = "",
    val invitee: String = "",
    val code: String = "",
    val reward: String = ""
)
