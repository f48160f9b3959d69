/*
 * Turns news-site HTML into model objects using only regular expressions. parseList cuts a listing
 * page into <article> chunks and pulls each NewsItem's fields out of its chunk on its own.
 * parseArticle reads the title, tags and meta of a detail page, then hands the inner HTML of the
 * nw-body div to parseBlocks. parseBlocks finds each block-level opening tag, uses findClose's
 * depth count to find its end, and emits NewsBlock values. plain, decode and resolve are shared
 * helpers for text and URLs.
 */
package com.landelor.qqbot.data

import java.util.regex.Pattern

/**
 * 新闻页面 HTML 解析：列表页 → NewsItem，详情页 → NewsArticle。
 *
 * 正文 &lt;div class="nw-body"&gt; 内的片段用轻量正则转换成 block 列表
 * （段落 / 标题 / 列表 / 代码 / 图片 / 引用）。
 *
 * 不上 Jsoup：纯 Kotlin regex。
 */
object NewsHtmlParser {

    // ── 列表 ────────────────────────────────────────────────────────────────
    private val articleHref = htmlRegex(
        "<a class=\"nw-cover\"[^>]*href=\"([^\"]+)\""
    )
    /**
     * Group 1 is the link target and group 2 the link's inner HTML. parseList uses this pattern
     * for both slug and title, so an article with only a cover link still gets a slug but is
     * dropped for its blank title.
     */
    private val titleHref = htmlRegex(
        "<h2[^>]*>\\s*<a[^>]*href=\"([^\"]+)\"[^>]*>(.*?)</a>"
    )
    /**
     * The summary is the first <p> after </h2>, so only whitespace may sit between them.
     */
    private val summaryRe = htmlRegex(
        "</h2>\\s*<p[^>]*>(.*?)</p>"
    )
    private val spanRe = htmlRegex("<span[^>]*>(.*?)</span>")
    private val imgSrc = htmlRegex("<img[^>]*src=\"([^\"]+)\"")
    private val imgAlt = htmlRegex("<img[^>]*alt=\"([^\"]*)\"")
    private val metaRe = htmlRegex("<div class=\"nw-post-meta\">(.*?)</div>")
    /**
     * Group 1 is the number after the first marker and group 2 the number after the heart marker.
     * No middle dot may appear before the one that separates them.
     */
    private val viewsRe =
        Regex("\ud83d\udc41\\s*(\\d+)\\s*\u9605\u8bfb[^\u00b7]*\u00b7\\s*\u2764\ufe0f\\s*(\\d+)")

    // ── 详情 ────────────────────────────────────────────────────────────────
    private val h1Re = htmlRegex("<h1 class=\"nw-h1\"[^>]*>(.*?)</h1>")
    private val leadRe = htmlRegex("<p class=\"nw-lead\"[^>]*>(.*?)</p>")
    private val tagBoxRe = htmlRegex("<div class=\"nw-tags\">(.*?)</div>")
    private val tagRe = htmlRegex("<span class=\"nw-tag\"[^>]*>(.*?)</span>")
    /**
     * These patterns are built with Regex, not htmlRegex, so they are case-sensitive. They are
     * only searched in the area before nw-wrap.
     */
    private val dateRe = Regex("\ud83d\uddd3\\s*([\\d-]+)")
    private val countRe = Regex("id=\"nwViewCount\"[^>]*>\\s*(\\d+)")
    private val readRe = Regex("\u23f1\\s*\u7ea6\\s*(\\d+)\\s*\u5206\u949f")
    private val liRe = htmlRegex("<li[^>]*>(.*?)</li>")
    /**
     * \b keeps <thead> and <tbody> out: in "<thead" the h is followed by a word character, so
     * there is no boundary.
     */
    private val tableCellRe = htmlRegex("<t[dh]\\b[^>]*>(.*?)</t[dh]>")

    // ── 主体 block 解析 ────────────────────────────────────────────────────
    private val blockTagRe = htmlRegex(
        "<(h2|h3|h4|p|ul|ol|pre|img|blockquote|div|table)\\b([^>]*)>"
    )
    /**
     * The lazy match ends at the first </code>.
     */
    private val codeInnerRe = htmlRegex("<code[^>]*>(.*?)</code>")

    /**
     * 列表页解析：切分 article 块，从每段里独立抽字段。
     */
    fun parseList(html: String): List<NewsItem> {
        val out = ArrayList<NewsItem>()
        var pos = 0
        while (pos < html.length) {
            val start = html.indexOf("<article", pos, ignoreCase = true)
            if (start < 0) break
            val end = html.indexOf("</article>", start)
            // An <article> with no close stops the scan; items already collected are still
            // returned.
            if (end < 0) break
            val chunk = html.substring(start, end + "</article>".length)
            // pos advances before any continue below, so a skipped article is never scanned again.
            pos = end + "</article>".length

            val href = titleHref.find(chunk)?.groupValues?.get(1)
                ?: articleHref.find(chunk)?.groupValues?.get(1)
                ?: continue
            // For example, "/news/ai-update.html?x=1" gives "ai-update". A link without "/news/"
            // keeps its whole text up to ".html" or "?".
            val slug = href.substringAfter("/news/").substringBefore(".html")
                .substringBefore("?")
            if (slug.isBlank()) continue

            val title = plain(titleHref.find(chunk)?.groupValues?.get(2) ?: "")
            if (title.isBlank()) continue

            val summary = plain(summaryRe.find(chunk)?.groupValues?.get(1) ?: "")
            val meta = metaRe.find(chunk)?.groupValues?.get(1) ?: ""
            val metaSpans = spanRe.findAll(meta).map { plain(it.groupValues[1]) }.toList()
            // The date is the first meta span shaped like yyyy-mm-dd.
            val date = metaSpans.firstOrNull { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) } ?: ""
            // Spans of at most 12 characters count as tags. With no date, date is "", and this
            // same filter drops empty spans.
            val tags = metaSpans.filter { it != date && it.length <= 12 }
            // A missing match yields 0 for both counts.
            val (views, likes) = viewsRe.find(chunk).let { v ->
                (v?.groupValues?.get(1)?.toIntOrNull() ?: 0) to
                    (v?.groupValues?.get(2)?.toIntOrNull() ?: 0)
            }
            // The cover is the first <img> anywhere in the chunk, made absolute; if there is none
            // it is "".
            val cover = resolve(imgSrc.find(chunk)?.groupValues?.get(1) ?: "")
            // Comma-separated data-tags are trimmed and blanks are removed. When any remain, they
            // replace the tags taken from the meta spans.
            val dataTags = Regex("data-tags=\"([^\"]*)\"").find(chunk)
                ?.groupValues?.get(1)?.split(",")?.map(String::trim)
                ?.filter(String::isNotBlank) ?: emptyList()

            out += NewsItem(
                slug = slug,
                title = title,
                summary = summary,
                date = date,
                cover = cover,
                tags = if (dataTags.isNotEmpty()) dataTags else tags,
                views = views,
                likes = likes
            )
        }
        return out
    }

    /**
     * 详情页解析：日期、阅读数等元信息只在 nw-wrap 之前的区域里找。
     */
    fun parseArticle(html: String, slug: String): NewsArticle? {
        val title = plain(h1Re.find(html)?.groupValues?.get(1) ?: "")
        // A page without an nw-h1 heading yields null instead of an article.
        if (title.isBlank()) return null
        val lead = plain(leadRe.find(html)?.groupValues?.get(1) ?: "")
        val tags = tagBoxRe.find(html)?.groupValues?.get(1)?.let { box ->
            tagRe.findAll(box).map { plain(it.groupValues[1]) }.toList()
        } ?: emptyList()

        val wrapStart = html.indexOf("<div class=\"nw-wrap\"")
        // A wrapStart of -1 or 0 makes the whole page the meta area. Otherwise only text before
        // nw-wrap is searched, so body text cannot supply the date or counts.
        val metaArea = html.substring(0, minOf(if (wrapStart > 0) wrapStart else html.length, html.length))
        val date = dateRe.find(metaArea)?.groupValues?.get(1) ?: ""
        val views = countRe.find(metaArea)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        // The number must be followed by the marker text; otherwise likes is 0.
        val likes = Regex("\u2764\ufe0f\\s*(\\d+)\\s*\u4eba\u559c\u6b22").find(metaArea)
            ?.groupValues?.get(1)?.toIntOrNull() ?: 0
        val readMin = readRe.find(metaArea)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        // The author is the <b> right after the avatar span, with a fixed fallback when it is
        // absent.
        val author = Regex("class=\"nw-avatar\"[^>]*>(.*?)</span>\\s*<b>(.*?)</b>")
            .find(metaArea)?.groupValues?.get(2)?.let(::plain) ?: "\u7f16\u8f91\u90e8"

        // For example, url('/a.jpg') gives /a.jpg after the quotes are trimmed. Without a hero
        // cover, the first <img> on the page is used, and failing that "".
        val heroCover = Regex("class=\"nw-hero-cover\"[^>]*background-image:url\\(([^)]+)\\)")
            .find(html)?.groupValues?.get(1)?.trim()?.trim('"', '\'')
            ?: imgSrc.find(html)?.groupValues?.get(1) ?: ""

        // With no nw-body div this is "", and parseBlocks then returns an empty list.
        val bodyHtml = extractDiv(html, "nw-body")
        val blocks = parseBlocks(bodyHtml)
        return NewsArticle(
            slug = slug,
            title = title,
            lead = lead,
            date = date,
            author = author,
            views = views,
            likes = likes,
            readMinutes = readMin,
            tags = tags,
            cover = resolve(heroCover),
            blocks = blocks
        )
    }

    /** 抽出 <div class="xxx">...</div> 内的内层 HTML（按嵌套深度计数）。 */
    private fun extractDiv(html: String, clazz: String): String {
        // clazz must appear as a whole word inside the class attribute, so class="x nw-body y"
        // also matches.
        val open = Regex("<div[^>]*class=\"[^\"]*\\b$clazz\\b[^\"]*\"[^>]*>", RegexOption.IGNORE_CASE)
            .find(html) ?: return ""
        var depth = 1
        var pos = open.range.last + 1
        val anyOpen = Regex("<div\\b[^>]*>", RegexOption.IGNORE_CASE)
        val anyClose = Regex("</div\\s*>", RegexOption.IGNORE_CASE)
        // depth starts at 1 for the matched opening div. Each step takes whichever of the next
        // open or close tag comes first. For example, "<div>a</div>b</div>" after the opening tag
        // goes to depth 2, then 1, then 0, and returns "<div>a</div>b".
        while (pos < html.length) {
            val o = anyOpen.find(html, pos)
            // If no closing tag remains, everything after the opening tag is returned.
            val c = anyClose.find(html, pos) ?: return html.substring(open.range.last + 1)
            if (o != null && o.range.first < c.range.first) {
                depth++; pos = o.range.last + 1
            } else {
                depth--
                if (depth == 0) return html.substring(open.range.last + 1, c.range.first)
                pos = c.range.last + 1
            }
        }
        return html.substring(open.range.last + 1)
    }

    /** 主体 HTML → block 列表。一次扫描，按标签分发。 */
    private fun parseBlocks(body: String): List<NewsBlock> {
        val out = ArrayList<NewsBlock>()
        var pos = 0
        while (pos < body.length) {
            // The search finds the next block tag at any depth. Tags inside an already-emitted
            // block are passed over because pos later jumps past its closing tag.
            val m = blockTagRe.find(body, pos) ?: break
            val name = m.groupValues[1].lowercase()
            val attrs = m.groupValues[2]
            val afterOpen = m.range.last + 1

            // 无内部 HTML 元素的图片（自闭合）
            if (name == "img") {
                // src and alt are read from the tag text itself, since an img has no inner HTML.
                val src = imgSrc.find(m.groupValues[0])?.groupValues?.get(1) ?: ""
                val alt = imgAlt.find(m.groupValues[0])?.groupValues?.get(1) ?: ""
                if (src.isNotBlank()) out += NewsBlock.Image(resolve(src), plain(alt))
                pos = afterOpen
                continue
            }

            // 仅处理 .nw-code 类型的 div，其余 div 跳过
            if (name == "div" && !attrs.contains("nw-code", ignoreCase = true)) {
                // Only the opening tag is skipped, so the children of a wrapper div are still
                // scanned as blocks.
                pos = afterOpen
                continue
            }

            val close = "</$name>"
            val idx = findClose(body, afterOpen, name)
            // For an unclosed tag, scanning goes on just past its opening tag, so its contents can
            // still become blocks.
            if (idx == null) { pos = afterOpen; continue }
            val inner = body.substring(afterOpen, idx)

            when (name) {
                "h2", "h3", "h4" -> {
                    // 去掉内部元素的 id 属性
                    val html = inner.replace(Regex("id=\"[^\"]*\""), "")
                    // h3 and h4 both become level 3.
                    out += NewsBlock.Heading(level = if (name == "h2") 2 else 3, html = html)
                }
                "p" -> {
                    // p 内可能含 <img>：图片单独成块，旁边的文字随后仍作段落
                    if (imgSrc.containsMatchIn(inner)) {
                        val s = imgSrc.find(inner)?.groupValues?.get(1) ?: ""
                        val a = imgAlt.find(inner)?.groupValues?.get(1) ?: ""
                        if (s.isNotBlank()) out += NewsBlock.Image(resolve(s), plain(a))
                    }
                    // The paragraph keeps the raw inner HTML, and plain only tests for emptiness.
                    // A <p> holding just an image therefore gives only the Image block.
                    val t = plain(inner); if (t.isNotBlank()) out += NewsBlock.Paragraph(inner)
                }
                "ul", "ol" -> {
                    // Items keep their inner HTML, trimmed.
                    val items = liRe.findAll(inner).map { it.groupValues[1].trim() }.toList()
                    if (items.isNotEmpty()) out += NewsBlock.ListBlock(ordered = name == "ol", items = items)
                }
                "pre", "div" -> {
                    // The first <code> body is kept as raw HTML, with entities left as they are.
                    // Without <code>, the plain text of the whole block is used.
                    val code = codeInnerRe.find(inner)?.groupValues?.get(1) ?: plain(inner)
                    if (code.isNotBlank()) out += NewsBlock.Code(code.trim())
                }
                "table" -> {
                    // 表格按 li 抽成纯文本列表，没有 li 时按单元格抽取
                    val cells = liRe.findAll(inner).map { plain(it.groupValues[1]) }.toList()
                        .ifEmpty { tableCellRe.findAll(inner).map { plain(it.groupValues[1]) }.filter(String::isNotBlank).toList() }
                    // Tables are emitted as unordered lists.
                    if (cells.isNotEmpty()) out += NewsBlock.ListBlock(false, cells)
                }
                "blockquote" -> out += NewsBlock.Quote(inner)
            }
            // Scanning resumes after the closing tag, so block tags nested inside are not emitted
            // a second time.
            pos = idx + close.length
        }
        return out
    }

    /** 在 open 标签后扫描到匹配的 close 标签位置（按嵌套深度计数）。 */
    private fun findClose(html: String, from: Int, tag: String): Int? {
        var depth = 1
        var pos = from
        // The \b stops tag "p" from matching "<pre>". Tag names come only from blockTagRe, so no
        // escaping is needed.
        val o = Regex("<${tag}\\b[^>]*>", RegexOption.IGNORE_CASE)
        val c = Regex("</${tag}\\s*>", RegexOption.IGNORE_CASE)
        while (pos < html.length) {
            val ofd = o.find(html, pos)
            // Returns the index where the matching close tag starts, or null when the close tags
            // run out before depth reaches 0.
            val cfd = c.find(html, pos) ?: return null
            if (ofd != null && ofd.range.first < cfd.range.first) {
                depth++; pos = ofd.range.last + 1
            } else {
                depth--
                if (depth == 0) return cfd.range.first
                pos = cfd.range.last + 1
            }
        }
        return null
    }

    // ── 通用 ────────────────────────────────────────────────────────────────
    /** HTML fragment → 纯文本（去标签 + 解实体 + 收空白）。 */
    fun plain(html: String): String {
        // Blank input returns "" without running any replacements.
        if (html.isBlank()) return ""
        // <br> becomes a newline before the other tags are removed. Only spaces and tabs collapse,
        // so newlines survive: "a<br/>b &amp;  c" gives "a\nb & c".
        return decode(
            html
                .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
                .replace(Regex("<[^>]+>"), "")
        ).replace(Regex("[ \\t]+"), " ").trim()
    }

    /** 数字 / 命名实体解码，保留原字符若无法识别。 */
    fun decode(raw: String): String {
        // Names are looked up in lowercase, so "&AMP;" decodes too.
        val named = mapOf(
            "nbsp" to "\u00a0", "amp" to "&", "lt" to "<", "gt" to ">",
            "quot" to "\"", "apos" to "'", "mdash" to "\u2014",
            "ndash" to "\u2013", "hellip" to "\u2026", "middot" to "\u00b7",
            "copy" to "\u00a9", "reg" to "\u00ae"
        )
        // Numeric entities are decoded before named ones, so "&amp;#65;" becomes the literal text
        // "&#65;" rather than "A".
        return raw.replace(Regex("&#(x[0-9a-fA-F]+|\\d+);")) { m ->
            val v = m.groupValues[1]
            // "&#x41;" parses hex 41 and "&#65;" parses decimal 65, and both give "A".
            val code = if (v.startsWith("x", ignoreCase = true)) v.substring(1).toIntOrNull(16) else v.toIntOrNull()
            // Char(Int) throws for values above 0xFFFF, and runCatching then keeps the original
            // entity text. The same happens when the digits overflow toIntOrNull.
            code?.let { runCatching { Char(it).toString() }.getOrNull() } ?: m.value
        }.replace(Regex("&([a-zA-Z]+);")) { m -> named[m.groupValues[1].lowercase()] ?: m.value }
    }

    /** 相对 URL → 绝对 URL。 */
    fun resolve(src: String): String = when {
        src.isBlank() -> ""
        src.startsWith("http://", ignoreCase = true)
            || src.startsWith("https://", ignoreCase = true)
            || src.startsWith("data:", ignoreCase = true) -> src
        // A path starting with "//" gets the https scheme, one starting with a single "/" is joined
        // to the site root, and any other relative path is placed under /news/. Absolute http(s)
        // and data: URLs are returned unchanged.
        src.startsWith("//") -> "https:$src"
        src.startsWith("/") -> "https://news-site.example$src"
        else -> "https://news-site.example/news/$src"
    }

    /** 忽略大小写 + DOTALL。 */
    private fun htmlRegex(pattern: String): Regex =
        Pattern.compile(pattern, Pattern.CASE_INSENSITIVE or Pattern.DOTALL).toRegex()
}
