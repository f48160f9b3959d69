/*
 * Holds the fixed server addresses as compile-time string constants, most of them built by
 * appending a path to one base host.
 */
package com.landelor.qqbot.data

/** 服务端固定地址。 */
object ApiEndpoints {
    /**
     * Changing this moves every address built from it, but not API, which spells out the same host
     * on its own.
     */
    const val BASE = "https://bot-server.example"

    /** 控制端统一 API。 */
    const val API = "https://bot-server.example/api.php"

    /** 版本信息（update.json）。 */
    const val UPDATE_JSON = "$BASE/redesign/update.json"

    /** 闪屏页。 */
    const val SPLASH = "$BASE/redesign/splash.php"

    /** 下载页。 */
    const val DOWNLOAD_PAGE = "$BASE/redesign/"

    /** 公告。 */
    const val NEWS = "$BASE/news/"

    /** QQ 应用页。 */
    const val QQ_APP = "$BASE/qqapp.php"

    /** 发布目录。 */
    const val RELEASE_DIR = "$BASE/redesign"
}
