package com.landelor.qqbot.data

/**
 * 功能服务 · 消息反馈单条。
 */
data class FeedbackItem(
    val id: String = "",
    val user: String = "",
    val name: String = "",
    val type: String = "",
    val content: String = "",
    val contact: String = "",
    val status: String = "pending",
    val reply: String = "",
    val createdAt: String = "",
    val updatedAt: String = "",
    val replyAt: String = "",
    val replyBy: String = "",
)
