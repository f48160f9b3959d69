package com.landelor.qqbot.data

/** 查看身份：当前是否以 [user] 的身份查看 */
data class ViewAsInfo(
    val active: Boolean = false,
    val user: String = "",
    val name: String = "",
)
