package com.landelor.qqbot.data

/** AI广告检测日志。 */
data class AiAdLogInfo(
    val time: String = "",
    val groupNo: String = "",
    val nick: String = "",
    val qq: String = "",
    val score: Int = 0,
    val reason: String = "",
    val source: String = "",
    val action: String = "",
    val content: String = "",
)
