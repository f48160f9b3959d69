/*
 * Renders the news list and article detail screens from AppViewModel state. The list screen
 * triggers loadNews, builds its top tag chips and filtered items from state.newsItems, and reports
 * the tapped item's slug through onOpenArticle. The detail screen triggers loadNewsArticle for a
 * slug and draws state.newsArticle as a sequence of NewsBlock values through NewsBlockView.
 * Heading, paragraph, list and quote blocks go through inlineAnnotated, which turns a small set of
 * inline HTML tags into span styles over entity-decoded text. Every cover and body image goes
 * through RemoteNewsImage, which fetches a bitmap off the main thread and shows a spinner until
 * the bitmap arrives.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.loadNews
import com.landelor.qqbot.loadNewsArticle
import com.landelor.qqbot.data.NewsBlock
import com.landelor.qqbot.data.NewsHtmlParser
import com.landelor.qqbot.data.NewsItem
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The search text and selected tag live in remembered local state, so they survive recomposition
 * but reset when the screen leaves composition; loaded items, loading flag and error all come from
 * vm.state.
 */
@Composable
fun NewsListScreen(
    vm: AppViewModel,
    onBack: () -> Unit,
    onOpenArticle: (String) -> Unit,
) {
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current

    var query by remember { mutableStateOf("") }
    var tag by remember { mutableStateOf("") }

    // Keyed on Unit, so loadNews runs once when the screen enters composition rather than on every
    // recomposition; only the refresh button and the retry button pass force = true.
    LaunchedEffect(Unit) { vm.loadNews() }

    // Counts how often each tag occurs across all items and keeps the eight most frequent. For
    // example, item tags [A, B], [A, C] and [A, B] give A=3, B=2, C=1, so the chips are A, B, C.
    // The list is recomputed only when newsItems changes.
    val tags = remember(state.newsItems) {
        state.newsItems
            .flatMap { it.tags }
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedByDescending { it.value }
            .take(8)
            .map { it.key }
    }

    // Recomputed whenever the items, the query or the tag changes; a blank query or a blank tag
    // turns that filter off, so with both blank every item passes.
    val items = remember(state.newsItems, query, tag) {
        state.newsItems.filter { item ->
            if (tag.isNotBlank() && item.tags.none { it == tag }) return@filter false
            if (query.isNotBlank()) {
                // The query is a case-insensitive substring test on the title or the summary only,
                // so "bot" matches a title containing "Bot"; tags and other fields are not
                // searched.
                val match = item.title.contains(query, ignoreCase = true) ||
                    item.summary.contains(query, ignoreCase = true)
                if (!match) return@filter false
            }
            true
        }
    }

    PageScaffold(
        title = "资讯中心",
        onBack = onBack,
        eyebrow = "产品动态 · 使用教程 · App 内阅读",
        actions = {
            IconButton(onClick = { vm.loadNews(force = true) }) {
                Text("↻", color = cs.primary, fontSize = 26.sp)
            }
        },
    ) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("搜索资讯、教程、更新…", color = extra.muted) },
            leadingIcon = { Text("🔎", color = extra.muted, fontSize = 22.sp, modifier = Modifier.padding(start = 12.dp)) },
            singleLine = true,
            shape = AppShapes.cardSmall,
        )

        if (tags.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The "all" chip shows as selected whenever no tag is chosen, and tapping it
                // clears the choice.
                FilterChip(
                    selected = tag.isBlank(),
                    onClick = { tag = "" },
                    label = { Text("全部", fontSize = 20.sp) },
                )
                // The selected tag is kept apart from this chip list, so after a reload it stays
                // in effect even if it has dropped out of the top eight.
                tags.forEach { t ->
                    FilterChip(
                        selected = tag == t,
                        onClick = { tag = if (tag == t) "" else t },
                        label = { Text(t, fontSize = 20.sp) },
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        when {
            // The spinner replaces the content only when nothing is loaded yet; during a forced
            // refresh with items already present, the old list stays on screen.
            state.newsLoading && state.newsItems.isEmpty() -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = cs.primary)
                }
            }

            // A load error is shown only when there are no items to fall back on; with items
            // present the error is not displayed here.
            state.newsError != null && state.newsItems.isEmpty() -> {
                AppCard {
                    Text("资讯加载失败", color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    Text(state.newsError.orEmpty(), color = extra.muted, style = AppTextStyles.bodyMedium)
                    Spacer(Modifier.height(14.dp))
                    OutlinedButton(
                        onClick = { vm.loadNews(force = true) },
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(12.dp),
                    ) { Text("重试") }
                }
            }

            // Reached both when no items are loaded and when the search or tag filter rejects all
            // of them; the same empty card covers both cases.
            items.isEmpty() -> {
                AppCard {
                    Text("暂无匹配资讯", color = extra.muted, style = AppTextStyles.bodyMedium)
                }
            }

            else -> {
                items.forEach { item ->
                    NewsCard(item = item, onClick = { onOpenArticle(item.slug) })
                    Spacer(Modifier.height(14.dp))
                }
            }
        }
    }
}

/**
 * Draws one list entry as a clickable card with an optional cover, date, up to two tags, title, a
 * three-line summary and view and like counts.
 */
@Composable
private fun NewsCard(item: NewsItem, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    AppCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
    ) {
        // Items with a blank cover skip both the image and its spacer, so the card starts directly
        // with the date row.
        if (item.cover.isNotBlank()) {
            // The crop fills a fixed 150 dp band regardless of the image's aspect ratio, keeping
            // card heights uniform in the list.
            RemoteNewsImage(
                url = item.cover,
                contentDescription = item.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop,
                sample = 2,
            )
            Spacer(Modifier.height(10.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(item.date, color = extra.muted, style = AppTextStyles.labelRegular)
            if (item.tags.isNotEmpty()) {
                Spacer(Modifier.width(8.dp))
                // Only the first two tags are joined; for example, tags [A, B, C] show as "A · B",
                // and the text is cut with an ellipsis if the row is too narrow.
                Text(
                    item.tags.take(2).joinToString(" · "),
                    color = cs.primary,
                    style = AppTextStyles.labelRegular,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(item.title, color = cs.onSurface, style = AppTextStyles.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(
            item.summary,
            color = extra.muted,
            style = AppTextStyles.bodyMedium,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "👁 ${item.views} 阅读   ·   ❤️ ${item.likes}   ·   阅读全文 →",
            color = extra.muted,
            style = AppTextStyles.labelRegular,
        )
    }
}

/**
 * Detail screen for one article; the slug selects what loadNewsArticle fetches, and all article
 * data, loading flags and errors are read back from vm.state.
 */
@Composable
fun NewsDetailScreen(
    vm: AppViewModel,
    slug: String,
    onBack: () -> Unit,
) {
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current

    // Keyed on slug, so opening a different article reruns the load while recomposition with the
    // same slug does not.
    LaunchedEffect(slug) { vm.loadNewsArticle(slug) }

    PageScaffold(
        title = "资讯详情",
        onBack = onBack,
        eyebrow = "官方资讯 · App 内阅读",
    ) {
        when {
            // The spinner shows only while loading with no article in state; once an article is
            // present, it is drawn even if a reload is in progress.
            state.newsArticleLoading && state.newsArticle == null -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(260.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = cs.primary)
                }
            }

            // As on the list screen, the error card appears only when no article is available to
            // show.
            state.newsArticleError != null && state.newsArticle == null -> {
                AppCard {
                    Text("文章加载失败", color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    Text(state.newsArticleError.orEmpty(), color = extra.muted, style = AppTextStyles.bodyMedium)
                    Spacer(Modifier.height(14.dp))
                    // Retry calls loadNewsArticle with the same slug; no force flag is passed
                    // here.
                    OutlinedButton(
                        onClick = { vm.loadNewsArticle(slug) },
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(12.dp),
                    ) { Text("重试") }
                }
            }

            state.newsArticle != null -> {
                // The null check above cannot smart-cast because state is a delegated property, so
                // the value is read once into a local.
                val article = state.newsArticle!!
                Text(
                    article.title,
                    color = cs.onSurface,
                    style = AppTextStyles.headline,
                )
                Spacer(Modifier.height(10.dp))
                // Author and reading time are added only when present. For example, date D, blank
                // author, 120 views and readMinutes 0 give "D  ·  👁 120".
                val meta = buildString {
                    append(article.date)
                    if (article.author.isNotBlank()) append("  ·  ").append(article.author)
                    append("  ·  👁 ").append(article.views)
                    if (article.readMinutes > 0) append("  ·  约 ").append(article.readMinutes).append(" 分钟")
                }
                Text(meta, color = extra.muted, style = AppTextStyles.labelRegular)
                if (article.tags.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // These tag chips use a no-op onClick, so they are display-only and do not
                        // filter anything.
                        article.tags.forEach { t ->
                            SuggestionChip(onClick = {}, label = { Text(t, fontSize = 20.sp) })
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))
                // A non-blank lead is shown in its own card in semibold text before the cover and
                // body.
                if (article.lead.isNotBlank()) {
                    AppCard {
                        Text(
                            article.lead,
                            color = cs.onSurface,
                            style = AppTextStyles.bodyMedium.copy(
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 32.sp,
                            ),
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                }

                // Fit with a 240 dp height cap shows the whole cover without cropping; a wide
                // image takes less height than the cap.
                if (article.cover.isNotBlank()) {
                    RemoteNewsImage(
                        url = article.cover,
                        contentDescription = article.title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 240.dp)
                            .clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Fit,
                        sample = 2,
                    )
                    Spacer(Modifier.height(16.dp))
                }

                // Blocks are drawn in list order, each adding its own trailing spacing.
                article.blocks.forEach { block -> NewsBlockView(block) }

                Spacer(Modifier.height(24.dp))
                // The wording about links matches inlineAnnotated, which styles anchors but
                // attaches no click target or URL.
                Text(
                    "本文来自官方资讯中心，App 内已按原文排版，点击正文链接不会打开外部浏览器。",
                    color = extra.muted,
                    style = AppTextStyles.labelRegular,
                )
            }
        }
    }
}

/**
 * Maps each NewsBlock variant to its own layout and spacing; the when covers every variant handled
 * here, and each text-bearing variant except Code is parsed for inline tags.
 */
@Composable
private fun NewsBlockView(block: NewsBlock) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    when (block) {
        is NewsBlock.Heading -> {
            Spacer(Modifier.height(14.dp))
            // Level 2 headings get titleLarge, and every other level shares titleMedium.
            Text(
                inlineAnnotated(block.html, cs.primary, extra.muted),
                color = cs.onSurface,
                style = if (block.level == 2) AppTextStyles.titleLarge else AppTextStyles.titleMedium,
            )
            Spacer(Modifier.height(6.dp))
        }
        is NewsBlock.Paragraph -> {
            Text(
                inlineAnnotated(block.html, cs.primary, extra.muted),
                color = cs.onSurface,
                lineHeight = 25.sp,
                style = AppTextStyles.bodyLarge,
            )
            Spacer(Modifier.height(12.dp))
        }
        is NewsBlock.ListBlock -> {
            // Ordered lists number from 1 using the item index, so the third item reads "3. ";
            // unordered lists use a bullet. The weighted text lets long items wrap beside the
            // marker.
            block.items.forEachIndexed { index, itemHtml ->
                Row(
                    modifier = Modifier.padding(start = 8.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        if (block.ordered) "${index + 1}. " else "•  ",
                        color = cs.primary,
                        style = AppTextStyles.bodyMedium,
                    )
                    Text(
                        inlineAnnotated(itemHtml, cs.primary, extra.muted),
                        modifier = Modifier.weight(1f),
                        color = cs.onSurface,
                        style = AppTextStyles.bodyMedium,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
        }
        is NewsBlock.Code -> {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(AppShapes.cardSmall)
                    .background(extra.muted.copy(alpha = 0.10f))
                    .padding(12.dp),
            ) {
                // Code is entity-decoded but not passed through inlineAnnotated, so any tags
                // inside it are shown as literal text in monospace.
                Text(
                    text = NewsHtmlParser.decode(block.code),
                    color = cs.onSurface,
                    style = AppTextStyles.bodyMedium.copy(
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 20.sp,
                    ),
                )
            }
            Spacer(Modifier.height(12.dp))
        }
        is NewsBlock.Image -> {
            // Capped at 300 dp and fitted rather than cropped, so tall body images are scaled down
            // whole.
            RemoteNewsImage(
                url = block.url,
                contentDescription = block.alt,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 300.dp)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Fit,
                sample = 2,
            )
            // The alt text serves both as the content description and, when non-blank, as a
            // visible caption.
            if (block.alt.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(block.alt, color = extra.muted, style = AppTextStyles.labelRegular)
            }
            Spacer(Modifier.height(14.dp))
        }
        is NewsBlock.Quote -> {
            // Quotes are drawn as a lightly tinted box with inline formatting kept; no quote marks
            // are added.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(cs.primary.copy(alpha = 0.07f))
                    .padding(12.dp),
            ) {
                Text(
                    inlineAnnotated(block.html, cs.primary, extra.muted),
                    color = cs.onSurface,
                    style = AppTextStyles.bodyMedium,
                )
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

// Turns inline HTML (b/strong, i/em, a, code, s/del, br) into styled text; tags left open run to the end.
private fun inlineAnnotated(html: String, tint: Color, muted: Color) =
    buildAnnotatedString {
        // Each text run is decoded before it is appended, so the builder length counts visible
        // characters and span offsets line up with what is shown.
        fun appendDecoded(text: String) = append(NewsHtmlParser.decode(text))

        // Records a tag's normalised name, the builder length where its span begins, and the style
        // to apply when it closes.
        data class OpenTag(
            val name: String,
            val start: Int,
            val style: SpanStyle,
        )

        val openTags = mutableListOf<OpenTag>()
        var cursor = 0

        // Opening a tag only records the current builder length; no style is applied until the
        // matching close or the end of input.
        fun pushOpen(tag: String, style: SpanStyle) {
            openTags += OpenTag(tag, length, style)
        }

        // Closes the most recent open tag of that name, so mis-nested input such as
        // <b><i>x</b>y</i> still styles each span. A close with no matching open is ignored.
        fun pushClose(tag: String) {
            val idx = openTags.indexOfLast { it.name == tag }
            if (idx >= 0) {
                val open = openTags.removeAt(idx)
                addStyle(open.style, open.start, length)
            }
        }

        // Scans from cursor to the next '<', appends the text before it, then reads the tag up to
        // '>'. For example, "a <b>bold</b> c" appends "a ", opens bold at 2, appends "bold", and
        // bolds range 2 to 6 at </b>.
        while (cursor < html.length) {
            val open = html.indexOf('<', cursor)
            if (open < 0) {
                appendDecoded(html.substring(cursor))
                break
            }
            appendDecoded(html.substring(cursor, open))
            val close = html.indexOf('>', open)
            // A '<' with no later '>' is treated as text, so the rest of the input, including the
            // '<', is appended decoded.
            if (close < 0) {
                appendDecoded(html.substring(open))
                break
            }
            // Attributes and self-closing slashes are stripped and the name is lowercased: "a
            // href=x" gives "a", "br/" gives "br", and "/B" gives a closing "b".
            val tagRaw = html.substring(open + 1, close).trim()
            val closing = tagRaw.startsWith("/")
            val tag = tagRaw.trimStart('/').substringBefore(' ').substringBefore("/").lowercase()
            // Tags not listed here, such as span or p, are dropped while the text between them is
            // kept.
            when {
                // Aliases share one name, so <strong> can be closed by </b>, and <s> by </del>.
                tag == "strong" || tag == "b" -> if (closing) pushClose("b") else pushOpen("b", SpanStyle(fontWeight = FontWeight.Bold))
                tag == "em" || tag == "i" -> if (closing) pushClose("i") else pushOpen("i", SpanStyle(fontStyle = FontStyle.Italic))
                // Anchors get only colour and underline; the href is discarded and no link
                // annotation is added.
                tag == "a" -> if (closing) pushClose("a") else pushOpen("a", SpanStyle(color = tint, textDecoration = TextDecoration.Underline))
                tag == "code" -> if (closing) pushClose("code") else pushOpen(
                    "code",
                    SpanStyle(
                        fontFamily = FontFamily.Monospace,
                        color = tint,
                        background = muted.copy(alpha = 0.12f),
                    ),
                )
                tag == "s" || tag == "del" -> if (closing) pushClose("del") else pushOpen(
                    "del",
                    SpanStyle(textDecoration = TextDecoration.LineThrough),
                )
                tag == "br" -> appendDecoded("\n")
            }
            // Resumes after the '>', whether or not the tag was recognised.
            cursor = close + 1
        }
        // Only non-empty spans are added, so an unclosed tag at the very end of the input, as in
        // "x<b>", adds nothing.
        openTags.asReversed().forEach { open ->
            if (open.start < length) addStyle(open.style, open.start, length)
        }
    }

/**
 * Shows a spinner placeholder until the bitmap for url is loaded, then the image; sample is only
 * passed through to loadRemoteImage.
 */
@Composable
private fun RemoteNewsImage(
    url: String,
    contentDescription: String,
    modifier: Modifier,
    contentScale: ContentScale,
    sample: Int = 1,
) {
    // Keyed on url, so a new url resets the bitmap to null and the spinner shows until the new
    // image loads.
    var bitmap by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    // When url changes or the composable leaves composition, this effect is cancelled, so a slow
    // load for an old url does not assign its bitmap.
    LaunchedEffect(url) {
        // A blank url never loads, so the placeholder spinner stays indefinitely.
        if (url.isBlank()) return@LaunchedEffect
        // The fetch runs on the IO dispatcher, and the result is assigned back on the
        // composition's dispatcher, which triggers recomposition.
        bitmap = withContext(Dispatchers.IO) { loadRemoteImage(url, sample) }
    }
    val cs = MaterialTheme.colorScheme
    // While the bitmap is null, whether the load is pending or the loader yielded null, the
    // spinner branch is shown.
    if (bitmap != null) {
        Image(
            bitmap = bitmap!!,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
        )
    } else {
        // The placeholder reuses the caller's modifier, so it takes the same size and clipping as
        // the final image and the layout does not jump when the image arrives.
        Box(
            modifier = modifier.background(cs.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = cs.primary,
                strokeWidth = 2.dp,
            )
        }
    }
}
