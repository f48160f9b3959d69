package com.landelor.qqbot.data

/**
 * 文章正文块
 */
sealed class NewsBlock {
    /** 标题（带级别） */
    data class Heading(val level: Int, val html: String) : NewsBlock()

    /** 段落 */
    data class Paragraph(val html: String) : NewsBlock()

    /** 引用块 */
    data class Quote(val html: String) : NewsBlock()

    /** 代码块 */
    data class Code(val code: String) : NewsBlock()

    /** 有序/无序列表 */
    data class ListBlock(val ordered: Boolean, val items: List<String>) : NewsBlock()

    /** 图片（地址与替代文本） */
    data class Image(val url: String, val alt: String) : NewsBlock()
}
