package com.landelor.qqbot.data

/**
 * 一篇完整文章（元信息 + 正文块列表）
 */
data class NewsArticle(
    val slug: String,
    val title: String,
    val lead: String,
    val date: String,
    val author: String,
    val views: Int,
    val likes: Int,
    val readMinutes: Int,
    val tags: List<String>,
    val cover: String,
    val blocks: List<NewsBlock>
)
