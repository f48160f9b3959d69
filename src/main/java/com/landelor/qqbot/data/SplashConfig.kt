package com.landelor.qqbot.data

/** 开屏广告配置。 */
data class SplashConfig(
    val enabled: Boolean = false,
    val title: String = "",
    val subtitle: String = "",
    val image: String = "",
    val link: String = "",
    val seconds: Int = 3,
    val skippable: Boolean = true
) {
    /** 只放行 http:// / https:// 链接。 */
    val linkSafe: Boolean
        get() = link.startsWith("http://", ignoreCase = true) ||
                link.startsWith("https://", ignoreCase = true)

    /** 倒计时限制在 1–15 秒之间。 */
    val secondsSafe: Int get() = seconds.coerceIn(1, 15)
}
