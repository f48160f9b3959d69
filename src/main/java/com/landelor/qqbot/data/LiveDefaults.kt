/*
 * Immutable settings; defaults to disabled, 60 minMinutes, 30 graceMin, empty reward.
 */
package com.landelor.qqbot.data

data class LiveDefaults(
    val enabled: Boolean = false,
    val minMinutes: Int = 60,
    val graceMin: Int = 30,
    val reward: String = "",
)
