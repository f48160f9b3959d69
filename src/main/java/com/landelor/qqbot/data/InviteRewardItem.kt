/*
 * Immutable record whose strings default to empty and whose days count defaults to zero.
 */
package com.landelor.qqbot.data

data class InviteRewardItem(
    val time: String = "",
    val invitee: String = "",
    val days: Int = 0,
    val code: String = ""
)
