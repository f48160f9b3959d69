/*
 * Builds a reusable multi-line reply input with an expandable toolbox and a live preview. The
 * caller owns the text: the field and every chip in the toolbox send a new string through
 * onValueChange, and chips only ever append to the end. The preview passes the current value to
 * buildRichPreview. That function turns escaped line breaks into real ones, swaps
 * [IMG]/[VIDEO]/[VOICE]/[FILE]/[CARD]/[BTN] blocks for emoji badges, and styles inline Markdown
 * into an AnnotatedString, leaving the stored text untouched. Two local flags control whether the
 * toolbox and the preview are open.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors
import org.json.JSONObject

/** 可插入的变量标签 */
private val RICH_VARS = listOf(
    "nick","qq","group","groupNo","date","time","points","streak",
    "bonus","code","seconds","level","minLevel","ban","content"
)

/** 常用富文本片段：点击追加到内容末尾，再配合变量与预览即可搭出漂亮排版 */
private val RICH_SNIPPETS = listOf(
    RichSnippet("**粗体**", "**粗体文字**"),
    RichSnippet("*斜体*", "*斜体文字*"),
    RichSnippet("~~删除~~", "~~删除线~~"),
    RichSnippet("H 标题", "## 小标题\n"),
    RichSnippet("引用", "> 引用内容\n"),
    RichSnippet("• 列表", "- 列表项 1\n- 列表项 2\n"),
    RichSnippet("`代码`", "`代码`"),
    RichSnippet("🖼 图片", "[IMG]https://[/IMG]"),
    RichSnippet("🎬 视频", "[VIDEO]https://[/VIDEO]"),
    RichSnippet("🎤 语音", "[VOICE]https://[/VOICE]"),
    RichSnippet("📎 文件", "[FILE]https://|文件名[/FILE]"),
    RichSnippet("🃏 卡片",
        "[CARD]{\"title\":\"群公告\",\"desc\":\"点击查看\",\"url\":\"https://\",\"image\":\"\",\"btn\":\"查看详情\"}[/CARD]"),
    RichSnippet("🔘 按钮",
        "[BTN]{\"label\":\"查看详情\",\"url\":\"https://\",\"type\":0,\"style\":1}[/BTN]")
)

/**
 * 构造实时预览的 AnnotatedString：
 * - 先把所有 "\\n"（字面量转义）还原成真实换行
 * - 把 [IMG]/[VIDEO]/[VOICE]/[FILE]/[CARD]/[BTN]...[/..] 标签替换成醒目徽标文字
 * - 在剩余正文里渲染常见 Markdown：**粗体** / *斜体* / ~~删除线~~ / `代码` / ## 标题 / > 引用 / - 列表
 *
 * ⚠️ 不改动 value，预览只是视觉替换。
 */
fun buildRichPreview(src: String, tint: Color, muted: Color): AnnotatedString {
    // The two-character sequence backslash plus n becomes a real line break, so a stored "a\\nb"
    // previews on two lines. This runs before tag matching, so tag bodies see the converted text
    // as well.
    var text = src.replace("\\n", "\n")
    // 变量占位按原样保留
    for (v in RICH_VARS) {
        text = text.replace("{$v}", "{$v}")
    }
    // The \1 back-reference makes the closing tag name match the opening one. The lazy [\s\S]*?
    // crosses line breaks but stops at the first matching close. So "[IMG]a[/IMG] x [IMG]b[/IMG]"
    // yields two badges, not one spanning both.
    val tagRegex = Regex("""\[(IMG|VIDEO|VOICE|FILE|CARD|BTN)\]([\s\S]*?)\[/\1\]""", RegexOption.IGNORE_CASE)

    return buildAnnotatedString {
        // 两段式：扫描段落 → 收集样式区间 → 最终拼装，以避免复杂的样式嵌套
        val plain = StringBuilder()
        // Each triple is a start (inclusive) and end (exclusive) offset into plain plus its style.
        // They are applied only after all text is in plain, so the offsets never shift.
        val styleSpans = mutableListOf<Triple<Int, Int, SpanStyle>>()

        // This local helper writes into the same plain buffer and styleSpans list as the tag loop.
        // Every offset it records is therefore relative to the full preview text, not to the
        // segment it receives.
        fun appendMarkdownPlain(src: String) {
            var i = 0
            while (i < src.length) {
                val rest = src.substring(i)
                // Without the multiline flag, ^ anchors to the start of rest, so only a construct
                // beginning exactly at index i can match. Each body class excludes its own
                // delimiter, so "**a*b**" is not bolded. Italic bodies also cannot cross a line
                // break.
                val md = Regex("""^(\*\*([^*]+)\*\*|~~([^~]+)~~|`([^`]+)`|\*([^*\n]+)\*|^#{1,4}\s|^>\s|^[-•]\s)""").find(rest)
                if (md != null) {
                    // Group 1 is the whole matched construct, delimiters included. Its length is
                    // what the scan skips past afterwards.
                    val full = md.groupValues[1]
                    when {
                        // Bold must be tested before italic because a bold match also starts with
                        // "*". For "**hi** x", only "hi" is appended, a bold tinted span covers
                        // those 2 chars, and i advances by 6.
                        full.startsWith("**") -> {
                            val body = md.groupValues[2]
                            val s = plain.length; plain.append(body)
                            styleSpans.add(Triple(s, plain.length, SpanStyle(color = tint, fontWeight = FontWeight.Bold)))
                        }
                        full.startsWith("~~") -> {
                            val body = md.groupValues[3]
                            val s = plain.length; plain.append(body)
                            styleSpans.add(Triple(s, plain.length, SpanStyle(textDecoration = TextDecoration.LineThrough)))
                        }
                        full.startsWith("`") -> {
                            val body = md.groupValues[4]
                            val s = plain.length; plain.append(body)
                            styleSpans.add(Triple(s, plain.length, SpanStyle(color = tint, fontFamily = FontFamily.Monospace)))
                        }
                        full.startsWith("*") -> {
                            val body = md.groupValues[5]
                            val s = plain.length; plain.append(body)
                            styleSpans.add(Triple(s, plain.length, SpanStyle(fontStyle = FontStyle.Italic)))
                        }
                        else -> {
                            // Heading, quote and list markers such as "## " or "- " are copied
                            // verbatim with no style. The rest of that line is then scanned
                            // normally.
                            plain.append(full)
                        }
                    }
                    // 跳过已匹配的部分，后续继续识别
                    i += full.length
                } else {
                    // When nothing starts at i, exactly one character is copied. An unmatched "*"
                    // or "`" therefore stays visible as a literal.
                    plain.append(src[i]); i++
                }
            }
        }

        // last marks the first index of text not yet consumed by a tag or by the Markdown scan.
        var last = 0
        // The text between tags goes through the Markdown scan one segment at a time. A Markdown
        // pair cannot span across a tag, and nothing inside a tag body is parsed as Markdown.
        tagRegex.findAll(text).forEach { m ->
            appendMarkdownPlain(text.substring(last, m.range.first))
            val type = m.groupValues[1].uppercase()
            // The body is trimmed so that padding whitespace or line breaks inside a tag do not
            // change the label or the JSON parse.
            val body = m.groupValues[2].trim()
            val label = when (type) {
                "IMG" -> " 🖼 图片 "
                "VIDEO" -> " 🎬 视频 "
                "VOICE" -> " 🎤 语音 "
                "FILE" -> " 📎 ${body.substringAfter('|').ifBlank { "文件" }} "
                "CARD" -> " 🃏 ${runCatching { JSONObject(body).optString("title") }.getOrNull()?.ifBlank { "卡片" } ?: "卡片"} "
                "BTN" -> " 🔘 ${runCatching { JSONObject(body).optString("label") }.getOrNull()?.ifBlank { "按钮" } ?: "按钮"} "
                else -> " $body "
            }
            // Each badge is recorded as one SemiBold tinted span. Its surrounding spaces are
            // included in the range.
            val s = plain.length; plain.append(label)
            styleSpans.add(Triple(s, plain.length, SpanStyle(color = tint, fontWeight = FontWeight.SemiBold)))
            // range.last is inclusive, so scanning resumes at the character just after the closing
            // tag.
            last = m.range.last + 1
        }
        // This handles whatever follows the final tag, or the whole text when there are no tags.
        appendMarkdownPlain(text.substring(last))
        append(plain.toString())
        // This first pass places every recorded style once before the muted layer is added.
        styleSpans.forEach { (s, e, style) -> addStyle(style, s, e) }
        // 整体铺一层弱化色，再把各样式区间叠加回去
        addStyle(SpanStyle(color = muted), 0, plain.length)
        // Spans added later take precedence for the same attribute. Re-adding the recorded styles
        // after the full-width muted layer lets their tint color show again, while uncovered text
        // stays muted.
        styleSpans.forEach { (s, e, style) -> addStyle(style, s, e) }
    }
}

/**
 * 通用富文本/多行回复输入框。
 *
 * 支持：
 * - 多行输入 + 变量插入
 * - 常用富文本快捷片段：粗体/斜体/删除线/标题/引用/列表/代码
 * - 媒体与卡片/按钮 [IMG]/[VIDEO]/[VOICE]/[FILE]/[CARD]/[BTN] 插入
 * - 实时预览：把标签替换为可视占位，让你在发送前就能看到排版
 */
@Composable
fun RichTextReplyField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    hint: String = "",
    required: Boolean = false
) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // The toolbox starts collapsed and the preview starts open. remember keeps both flags only for
    // as long as this call stays in the composition.
    var showEditor by remember { mutableStateOf(false) }
    var showPreview by remember { mutableStateOf(true) }

    Column(modifier = Modifier.fillMaxWidth()) {
        // When required is true, " *" is appended to the label.
        Text(
            label + if (required) " *" else "",
            style = AppTextStyles.titleMedium,
            color = cs.onSurface
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The field shows only what the caller passes back as value. Unless onValueChange updates
        // that state, typed input is dropped.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            shape = AppShapes.field,
            maxLines = 8,
            minLines = 3,
            placeholder = {
                if (hint.isNotBlank()) {
                    Text(hint, style = AppTextStyles.labelRegular)
                }
            }
        )
        Spacer(modifier = Modifier.height(6.dp))
        // This button only flips showEditor. The text itself is never touched here.
        OutlinedButton(
            onClick = { showEditor = !showEditor },
            shape = AppShapes.button,
            modifier = Modifier.heightIn(min = 40.dp)
        ) {
            Icon(
                if (showEditor) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                null,
                modifier = Modifier.size(17.dp)
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(if (showEditor) "收起富文本工具" else "🎨 富文本编辑 / 预览")
        }

        if (showEditor) {
            Spacer(modifier = Modifier.height(10.dp))
            AppCard(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(12.dp)
            ) {
                PageSectionLabel("快捷插入 · 点击追加到内容末尾")
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Each snippet chip shows its label and appends its insert to the end of the
                    // current value, not at the cursor. The lambda reads value from the latest
                    // composition, so repeated taps keep stacking snippets.
                    RICH_SNIPPETS.forEach { s ->
                        Box(
                            modifier = Modifier
                                .heightIn(min = 34.dp)
                                .clip(AppShapes.chip)
                                .background(extra.surfaceVariant)
                                .border(1.dp, extra.outlineSoft, AppShapes.chip)
                                .clickable { onValueChange(value + s.insert) }
                                .padding(horizontal = 10.dp, vertical = 7.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(s.label, style = AppTextStyles.labelRegular, color = cs.onSurface, maxLines = 1)
                        }
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))
                PageSectionLabel("插入变量 · 发送时自动替换")
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // These chips append the variable in its "{name}" form, using the same names
                    // that RICH_VARS lists.
                    RICH_VARS.forEach { v ->
                        Box(
                            modifier = Modifier
                                .heightIn(min = 32.dp)
                                .clip(AppShapes.chip)
                                .background(cs.primary.copy(alpha = 0.10f))
                                .clickable { onValueChange(value + "{$v}") }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                "{$v}",
                                style = AppTextStyles.labelRegular.copy(fontFamily = FontFamily.Monospace),
                                color = cs.primary
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PageSectionLabel("实时预览", modifier = Modifier.weight(1f))
                    // This toggle only hides or shows the preview box. The toolbox stays open
                    // either way.
                    TextButton(onClick = { showPreview = !showPreview }) {
                        Text(if (showPreview) "收起预览" else "展开预览")
                    }
                }
                if (showPreview) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(extra.surfaceVariant)
                            .border(1.dp, extra.outlineSoft, RoundedCornerShape(10.dp))
                            .padding(12.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // For blank input, including whitespace only, a hint is shown instead of
                        // building an empty preview.
                        if (value.isBlank()) {
                            Text(
                                "在上方输入内容，这里显示排版效果",
                                style = AppTextStyles.labelRegular,
                                color = extra.muted
                            )
                        } else {
                            // The preview is rebuilt on every recomposition from the current
                            // value, using the theme primary color as the tint and the extra muted
                            // color as the base.
                            val preview = buildRichPreview(
                                src = value,
                                tint = cs.primary,
                                muted = extra.muted
                            )
                            // The onSurface color here is overridden for the whole string, because
                            // buildRichPreview lays a muted span over its full length.
                            Text(
                                preview,
                                style = AppTextStyles.bodyMedium,
                                color = cs.onSurface
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                // This note is static and tells the user that variables and markup are stored as
                // typed.
                Text(
                    "变量与标记原样保存；官方 QQ 机器人会真实渲染 Markdown / 图片 / 卡片 / 按钮，普通 QQ 机器人自动降级为文字与图片。",
                    style = AppTextStyles.labelRegular,
                    color = extra.muted
                )
            }
        }
    }
}
