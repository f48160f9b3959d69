/*
 * Immutable record for one quick-entry item, with a derived flag that marks the invite item.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class QuickEntry(
    val id: String,
    val name: String,
    val emoji: String,
    val tintIndex: Int,
    val online: Boolean,
    val vectorIcon: ImageVector? = null,
) {
    /**
     * Exact, case-sensitive match on id only, recomputed on each read; the other fields are
     * ignored.
     */
    val isInvite: Boolean get() = id == "invite_stats"
}
