package com.landelor.qqbot.data

/**
 * Both fields default to empty strings when absent.
 */
data class WecomBindInfo(
    val chatid: String = "",
    val groupNo: String = "",
)
