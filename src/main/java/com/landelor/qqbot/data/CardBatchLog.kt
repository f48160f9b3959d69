/*
 * One log entry linking a card code to its user, group, plan and kind.
 */
package com.landelor.qqbot.data

data class CardBatchLog(
    val time: String = "",
    val user: String = "",
    val groupNo: String = "",
    val code: String = "",
    val plan: String = "",
    val kind: String = ""
)
