/*
 * Holds one seat's settings and binding state, with a default on every field, so a seat can be
 * built with only the fields known, and minMinutes starting at 60.
 */
package com.landelor.qqbot.data

data class LiveSeat(
    val id: String = "",
    val name: String = "",
    val groupNo: String = "",
    val platform: String = "",
    val room: String = "",
    val minMinutes: Int = 60,
    val reward: String = "",
    val bound: Boolean = false,
    val enabled: Boolean = true,
    val createdAt: String = "",
    val boundAt: String = "",
    val lastLogin: String = "",
    val url: String = ""
)
