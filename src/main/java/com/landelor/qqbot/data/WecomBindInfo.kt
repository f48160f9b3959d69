package com.landelor.qqbot.data

/**
 * Every field defaults to an empty string when absent.
 */
data class WecomBindInfo(
    val chatid: String = "",
    val groupNo: String = "",
    /** 微信群名（个人微信映射才有）。 */
    val name: String = "",
)
