/*
 * Holds one news article; url is rebuilt from slug on each read and ignored by equals.
 */
package com.landelor.qqbot.data

data class NewsItem(
    val slug: String,
    val title: String,
    val summary: String,
    val date: String,
    val cover: String,
    val tags: List<String>,
    val views: Int,
    val likes: Int,
) {
    /** 文章页 URL，由 slug 拼出。 */
    val url: String get() = "https://news.example/news/$slug.html"
}
