/*
 * Holds one group message row; its getter picks an avatar URL.
 */
package com.landelor.qqbot.data

data class MessageInfo(
    val id: String,
    val groupName: String,
    val sender: String,
    val content: String,
    val time: String,
    val avatarIndex: Int,
    val groupNo: String = "",
    val avatar: String = ""
) {
    /**
     * Uses avatar unless it is blank or "null", else a qlogo URL built from a groupNo of 5 to 12
     * digits, else empty.
     */
    val bestAvatarUrl: String
        get() = avatar.takeIf { it.isNotBlank() && it != "null" }
            ?: groupNo.takeIf { it.matches(Regex("\\d{5,12}")) }?.let { "https://p.qlogo.cn/gh/$it/$it/100" }
            ?: ""
}
