/*
 * Runs NewsHtmlParser over small hand-written HTML and pins how it filters list entries, cleans
 * text, tags and image links, and splits an article body into blocks.
 */
package com.landelor.qqbot.data

import org.junit.Assert.assertEquals
import org.junit.Test

class NewsHtmlParserTest {
    @Test fun listPageKeepsTitledArticlesOnly() {
        val html = """
            <article><a class="nw-cover" href="/news/cover-only.html"><img src="c.png"></a></article>
            <article data-tags="公告, ,更新">
              <a class="nw-cover" href="/news/x.html"><img src="/img/a.png"></a>
              <h2><a href="/news/abc.html?ref=1">版本 &amp; 更新</a></h2>
              <p>新版<b>上线</b></p>
              <div class="nw-post-meta"><span>2026-01-02</span><span>运营</span></div>
            </article>"""
        val item = NewsHtmlParser.parseList(html).single()
        // The slug is expected to come from the h2 link, with the .html suffix and query string
        // removed, not from the cover link. The article with only a cover and no h2 is expected to
        // be dropped, which single() enforces.
        assertEquals("abc", item.slug)
        assertEquals("版本 & 更新", item.title)
        assertEquals("新版上线", item.summary)
        assertEquals("2026-01-02", item.date)
        assertEquals("https://news-site.example/img/a.png", item.cover)
        assertEquals(listOf("公告", "更新"), item.tags)
        assertEquals(0, item.views)
    }

    @Test fun paragraphKeepsTextBesideItsImage() {
        val html = """<h1 class="nw-h1">标题</h1><div class="nw-body"><p>图注<img src="/i.png" alt="示意"></p></div>"""
        val blocks = NewsHtmlParser.parseArticle(html, "s")!!.blocks
        // A paragraph holding an image is expected to yield the image block first. The paragraph
        // then keeps its raw inner HTML, img tag included.
        assertEquals(listOf(NewsBlock.Image("https://news-site.example/i.png", "示意"), NewsBlock.Paragraph("图注<img src=\"/i.png\" alt=\"示意\">")), blocks)
    }
}
