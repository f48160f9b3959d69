/*
 * Holds one bot's profile, status and counters, and picks an avatar URL to display.
 */
package com.landelor.qqbot.data

data class BotDetail(
    val id: String = "",
    val nick: String = "",
    val qq: String = "",
    val appId: String = "",
    val platform: String = "",
    val endpoint: String = "",
    val apiBase: String = "",
    val online: Boolean = false,
    val enabled: Boolean = false,
    val msgToday: Int = 0,
    val totalMsg: Int = 0,
    val uptime: String = "-",
    val avatar: String = "",
) {
    val bestAvatarUrl: String get() {
        // A non-blank avatar other than the text "null" wins; otherwise a non-official bot whose
        // qq is 5 to 12 digits, such as "12345", gets the qlogo URL, and any other bot gets an
        // empty string.
        return avatar.takeIf { it.isNotBlank() && it != "null" }
            ?: if (platform != "official" && qq.matches(Regex("\\d{5,12}"))) {
                "https://q1.qlogo.cn/g?b=qq&nk=${qq}&s=100"
            } else {
                ""
            }
    }
}
