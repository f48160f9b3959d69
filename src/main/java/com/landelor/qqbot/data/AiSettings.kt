package com.landelor.qqbot.data

/** AI 设置。 */
data class AiSettings(
    val enabled: Boolean = false,
    val provider: String = "",
    val model: String = "",
    val apiBase: String = "",
    val apiKey: String = "",
    val systemPrompt: String = "",
    val trigger: String = "at",
    val prefix: String = "ai",
    val maxTokens: Int = 500,
    val temperature: Double = 0.7,
    val context: Int = 6,
    val dailyLimit: Int = 200,
)
