/*
 * Bundles what one overview shows: the admin flag, string pairs for groups, grant statuses, seats,
 * tasks and default settings, each empty by default.
 */
package com.landelor.qqbot.data

import kotlin.Pair

data class LiveOverviewInfo(
    val admin: Boolean = false,
    val groups: List<Pair<String, String>> = emptyList(),
    val status: List<LiveGrantStatus> = emptyList(),
    val seats: List<LiveSeat> = emptyList(),
    val tasks: List<LiveTask> = emptyList(),
    val defaults: LiveDefaults = LiveDefaults()
)
