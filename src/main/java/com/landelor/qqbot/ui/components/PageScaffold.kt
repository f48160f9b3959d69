/*
 * Page chrome shared by screens: a secondary-page scaffold with a gradient header and a scrolling
 * body, the brand logo tile, and the four-tab bottom bar. PageScaffold first merges its alias
 * parameters. It then stacks the header row, the optional heroExtra slot and a weighted,
 * vertically scrolling content column inside a full-screen Column, so only the body scrolls while
 * the header stays fixed. AppBottomBar reports taps as tab indexes taken from positions in
 * BottomNavItems and leaves the selected tab to the caller.
 */
package com.landelor.qqbot.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

/**
 * 二级页面骨架：hero 渐变标题栏（返回、标题、副标题、右侧操作），其下 heroExtra，再下可滚动内容。
 * description / eyebrow 是调用处对 subtitle 的另一种写法，trailing / leftActions 是对 actions 的。
 */
@Composable
fun PageScaffold(
    title: String,
    onBack: () -> Unit,
    subtitle: String? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
    heroExtra: (@Composable () -> Unit)? = null,
    description: String? = null,
    eyebrow: String? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    leftActions: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val extra = LocalExtraColors.current
    // The first non-null value wins: subtitle, then description, then eyebrow. The next line uses
    // the same rule for actions, trailing and leftActions.
    val sub = subtitle ?: description ?: eyebrow
    val act = actions ?: trailing ?: leftActions
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // The white content color covers the back icon and the title, while the subtitle sets its
        // own 75% white.
        CompositionLocalProvider(LocalContentColor provides Color.White) {
            // statusBarsPadding comes after background, so the gradient extends under the status
            // bar while the button and text start below it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(heroBrush(extra.heroColors))
                    .statusBarsPadding()
                    .padding(start = 4.dp, end = 8.dp, top = 8.dp, bottom = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
                // weight(1f) gives the title column whatever width the back button and the action
                // area leave. The title ellipsizes on one line, and the subtitle may take two.
                Column(Modifier.weight(1f)) {
                    Text(title, style = AppTextStyles.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (!sub.isNullOrBlank()) {
                        Text(sub, color = Color.White.copy(alpha = 0.75f), style = AppTextStyles.labelRegular, maxLines = 2)
                    }
                }
                // 操作区限宽，避免整行宽的操作把标题挤没。
                // 标题栏是主色底：操作区的主色换成白色，文字按钮才看得清。
                if (act != null) {
                    val cs = MaterialTheme.colorScheme
                    // onPrimary becomes the former primary color, so a filled button in the action
                    // area shows primary-colored content on a white fill.
                    MaterialTheme(colorScheme = cs.copy(primary = Color.White, onPrimary = cs.primary)) {
                        Row(Modifier.widthIn(max = 160.dp), verticalAlignment = Alignment.CenterVertically, content = act)
                    }
                }
            }
        }
        // heroExtra renders outside the scrolling column, so it stays pinned under the header.
        heroExtra?.invoke()
        // weight(1f) gives the body all the height left below the header and heroExtra. Padding
        // comes after verticalScroll, so it scrolls along with the content.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(AppDimens.screenPadding),
            content = content
        )
    }
}

/** 品牌 Q 标：品牌渐变圆角方块上的白色 “Q”。 */
@Composable
fun QLogo(size: Dp = 64.dp) {
    val extra = LocalExtraColors.current
    // The corner radius is 28% of size, about 17.9 dp at the default 64 dp. The letter's font size
    // in sp is half the size value, which is 32 sp at 64 dp.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.28f))
            .background(Brush.linearGradient(listOf(extra.brandCyan, MaterialTheme.colorScheme.primary))),
        contentAlignment = Alignment.Center
    ) {
        Text("Q", color = Color.White, fontWeight = FontWeight.Black, fontSize = (size.value * 0.5f).sp)
    }
}

/** 主页 4 个 Tab，序号与 MainScreen 的 when 分支一致：0 首页、1 群组、2 功能、3 我的。 */
private val BottomNavItems = listOf(
    BottomNavItem("首页", Icons.Filled.Home),
    BottomNavItem("群组", Icons.Filled.Groups),
    BottomNavItem("功能", Icons.Filled.Apps),
    BottomNavItem("我的", Icons.Filled.Person),
)

/**
 * Each item is highlighted when selectedTab equals its index, so a value outside 0..3 highlights
 * nothing. onSelectTab gets the tapped index, and the caller must feed it back as selectedTab for
 * the highlight to move.
 */
@Composable
fun AppBottomBar(selectedTab: Int, onSelectTab: (Int) -> Unit) {
    NavigationBar(
        modifier = Modifier.clip(AppShapes.bottomBar),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        BottomNavItems.forEachIndexed { index, item ->
            NavigationBarItem(
                selected = selectedTab == index,
                onClick = { onSelectTab(index) },
                icon = { Icon(item.icon, contentDescription = null) },
                label = { Text(item.label) }
            )
        }
    }
}
