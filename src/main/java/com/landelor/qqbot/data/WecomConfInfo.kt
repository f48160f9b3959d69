/*
 * Holds a configuration with its bindings and timestamps, and turns the reply mode into a display
 * label.
 */
package com.landelor.qqbot.data

data class WecomConfInfo(
    val enabled: Boolean = false,
    val hasToken: Boolean = false,
    val configured: Boolean = false,
    val corpId: String = "",
    val cbToken: String = "",
    val aesKey: String = "",
    val replyMode: String = "stream",
    val binds: List<WecomBindInfo> = emptyList(),
    val lastVerifyAt: String = "",
    val lastPushAt: String = "",
    val createdAt: String = "",
    val updatedAt: String = "",
) {
    /**
     * Only the exact value "text" gives 文本回复; any other value, including the "stream" default,
     * gives 流式回复.
     */
    val replyModeLabel: String
        get() = if (replyMode == "text") "文本回复" else "流式回复"
}
