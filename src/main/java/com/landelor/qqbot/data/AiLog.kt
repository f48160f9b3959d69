package com.landelor.qqbot.data

/** AI 日志条目。 */
data class AiLog(
    val time: String = "",
    val nick: String = "",
    val groupNo: String = "",
    val ask: String = "",
    val reply: String = "",
    val status: String = "",
)
