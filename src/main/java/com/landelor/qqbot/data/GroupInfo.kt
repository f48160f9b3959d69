/*
 * Describes a group for listing, and resolves which avatar address to show.
 */
package com.landelor.qqbot.data

/**
 * bestAvatarUrl skips a blank avatarUrl or the literal text "null", then builds a qlogo address
 * only when number has 5 to 12 digits (say "123456"); otherwise it is empty.
 */
data class GroupInfo(
    val id: String,
    val name: String,
    val number: String,
    val avatarIndex: Int,
    val memberCount: Int,
    val botName: String,
    val expireDate: String,
    val enabled: Boolean,
    val expiringSoon: Boolean,
    val avatarUrl: String = ""
) { val bestAvatarUrl: String
    get() = avatarUrl.takeIf { it.isNotBlank() && it != "null" }
        ?: number.takeIf { it.matches(Regex("""\d{5,12}""")) }?.let { "https://p.qlogo.cn/gh/$it/$it/100" }
        ?: ""
}
