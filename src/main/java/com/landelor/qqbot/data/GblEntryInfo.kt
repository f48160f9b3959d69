/*
 * Holds one list entry along with its source JSON, and maps raw state strings to display labels.
 */
package com.landelor.qqbot.data

import org.json.JSONObject

/** 名单条目 */
data class GblEntryInfo(
    val id: String = "",         // 唯一键
    val state: String = "",      // enabled / active / pending / rejected / disabled / approved
    val qq: String = "",
    val nickname: String = "",
    val groupNo: String = "",
    val reason: String = "",
    val by: String = "",
    val time: String = "",
    val raw: JSONObject = JSONObject(),
) {
    /**
     * Six known states fold into three labels. An unknown state is shown as is, and a blank one as
     * "-".
     */
    val stateLabel: String
        get() = when (state) {
            "enabled", "active", "approved" -> "已生效"
            "pending" -> "待审核"
            "rejected", "disabled" -> "已拒绝"
            else -> state.ifBlank { "-" }
        }
}
