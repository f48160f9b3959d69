/*
 * Builds the app's root UI. QQBotApp picks a screen tree from the auth phase in AppViewModel's
 * state flow, wraps it in the theme, and stacks a centered snackbar host and a once-per-session
 * splash overlay on top. While logged out, LoginNavHost runs the login routes. Once logged in,
 * AppNavHost runs the main routes, with MainScreen as the start destination holding four tabs.
 * Every tab and detail callback navigates through AppNavHost's go, which sends non-admins to
 * no_permission when they target an admin route. The theme override lives in QQBotApp and reaches
 * the profile tab as isDark plus a setter callback, and one SnackbarHostState carries every global
 * message.
 */
package com.landelor.qqbot.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.AuthPhase
import com.landelor.qqbot.checkUpdate
import com.landelor.qqbot.qqClearTicket
import com.landelor.qqbot.ui.components.AppBottomBar
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.ContentStatusBarEffect
import com.landelor.qqbot.ui.components.DarkHeroStatusBarEffect
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.QLogo
import com.landelor.qqbot.ui.components.SplashOverlay
import com.landelor.qqbot.ui.components.heroBrush
import com.landelor.qqbot.ui.screens.DashboardScreen
import com.landelor.qqbot.ui.screens.FeaturesScreen
import com.landelor.qqbot.ui.screens.GroupsScreen
import com.landelor.qqbot.ui.screens.ProfileScreen
import com.landelor.qqbot.ui.screens.QQLoginScreen
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors
import com.landelor.qqbot.ui.theme.QQBotTheme

/**
 * Root composable that owns the theme override, the splash flag and the snackbar state, and
 * switches the whole tree on uiState.phase.
 */
@Composable
fun QQBotApp(vm: AppViewModel) {
    val sysDark = isSystemInDarkTheme()
    // null means follow the system theme. rememberSaveable keeps a manual override across
    // configuration changes.
    var themeOverride by rememberSaveable { mutableStateOf<Boolean?>(null) }
    // An override wins over the system setting, so themeOverride = false on a dark system gives a
    // light theme; null falls back to sysDark.
    val isDark = themeOverride ?: sysDark
    // collectAsState recomposes this function on every new AppUiState, so the phase switch, the
    // message and showSplash are re-derived each time.
    val uiState by vm.state.collectAsState()
    // The snackbar host and the message effect below must share this instance; remember keeps it
    // from being recreated on recomposition.
    val snack = remember { SnackbarHostState() }
    // 开屏动画本次会话只播一次（rememberSaveable 跨配置变更保留）
    var splashShown by rememberSaveable { mutableStateOf(false) }
    // All three conditions must hold, so the splash waits for its config to load and stops showing
    // once SplashOverlay reports completion.
    val showSplash = uiState.splashLoaded && uiState.splash.enabled && !splashShown

    // 全局消息优先使用 toast，否则在非登出状态下使用 error
    val message = uiState.toast
        ?: (uiState.phase != AuthPhase.LOGGED_OUT).let { if (it) uiState.error else null }

    // The effect is keyed on the message text, and showSnackbar suspends until the snackbar is
    // dismissed. The consume and clear calls therefore run only after the message has been on
    // screen. If the message changes first, the coroutine is cancelled and restarted with the new
    // key, and those calls are skipped.
    LaunchedEffect(message) {
        if (!message.isNullOrBlank()) {
            snack.showSnackbar(message)
            vm.consumeToast()
            if (uiState.phase != AuthPhase.LOGGED_OUT) vm.clearError()
        }
    }

    // Children of the Box draw in order, so the snackbar host and the splash, declared after the
    // phase content, sit above every screen.
    QQBotTheme(isDark) {
        Box(Modifier.fillMaxSize()) {
            // CHECKING shows the connecting splash, LOGGED_OUT shows login, and LOGGED_IN shows
            // the main navigation.
            when (uiState.phase) {
                AuthPhase.CHECKING -> ConnectingScreen(uiState)
                AuthPhase.LOGGED_OUT -> {
                    // 已收到 QQ 登录凭证时直接展示 QQ 登录页，否则进入登录导航
                    val empty = (uiState.qqTicket?.ticket?.isBlank() ?: true)
                    // A null qqTicket or a blank ticket makes empty true and routes to
                    // LoginNavHost. Any non-blank ticket shows QQLoginScreen directly, whose close
                    // callback clears the ticket so the next state falls back to the nav host.
                    if (!empty) QQLoginScreen(vm) { vm.qqClearTicket() }
                    else LoginNavHost(vm, uiState)
                }
                AuthPhase.LOGGED_IN -> {
                    // 进入已登录会话即静默检查更新
                    LaunchedEffect(Unit) { vm.checkUpdate(true) }
                    // The same background color feeds the status bar effect and the Scaffold so
                    // the two match in both themes.
                    val bg = MaterialTheme.colorScheme.background
                    ContentStatusBarEffect(bg, isDark)
                    // The Scaffold's inner padding is ignored here because MainScreen applies its
                    // own Scaffold padding for the bottom bar.
                    Scaffold(containerColor = bg) { _ ->
                        AppNavHost(vm, uiState, isDark) { themeOverride = it }
                    }
                }
            }

            // 提示框：自定义样式，显示在屏幕正中央（CenterNoticeCard）
            SnackbarHost(
                hostState = snack,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 36.dp)
                    // 输入法弹出时避让键盘，并避开导航栏
                    .imePadding()
                    .navigationBarsPadding()
            ) { data -> CenterNoticeCard(data) }

            // 开屏动画：覆盖在内容最上层，配置加载完成后播一次
            if (showSplash) SplashOverlay(uiState.splash) { splashShown = true }
        }
    }
}

/** 居中提示卡：带图标的轻量浮层。 */
@Composable
private fun CenterNoticeCard(data: SnackbarData) {
    // Colors come from the current color scheme, so the card follows the light or dark theme
    // chosen in QQBotApp.
    val cs = MaterialTheme.colorScheme
    // widthIn caps the card at 300dp, so long messages wrap instead of spanning the screen.
    Surface(
        modifier = Modifier.widthIn(max = 300.dp),
        shape = RoundedCornerShape(18.dp),
        color = cs.surface,
        contentColor = cs.onSurface,
        tonalElevation = 6.dp,
        shadowElevation = 12.dp,
        // 半透明细边框
        border = BorderStroke(1.dp, cs.outlineVariant.copy(alpha = 0.55f)),
    ) {
        // The Row keeps the icon and text vertically centered against each other when the text
        // wraps to several lines.
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description marks the icon as decorative, so screen readers announce
            // only the message.
            Icon(Icons.Default.Info, null, Modifier.size(20.dp), tint = cs.primary)
            Spacer(Modifier.width(10.dp))
            // Only the message is rendered; action labels or a dismiss action in the snackbar
            // visuals are not shown.
            Text(data.visuals.message, color = cs.onSurface,
                style = AppTextStyles.bodyMedium)
        }
    }
}

// ===== 登录阶段（未登录）NavHost =====

@Composable
private fun LoginNavHost(vm: AppViewModel, state: AppUiState) {
    // The controller and its back stack live only while LoginNavHost is composed; leaving
    // LOGGED_OUT discards them.
    val navController = rememberNavController()
    // Unlike AppNavHost's go, this pushes any route without a permission check.
    fun go(route: String) { navController.navigate(route) }
    // 收到 QQ 登录凭证时跳到 qq_login 页（已在该页则不重复跳转）
    LaunchedEffect(state.qqTicket?.ticket) {
        // The effect re-runs whenever the ticket string changes, and it acts only on a non-blank
        // value.
        if (!state.qqTicket?.ticket.isNullOrBlank()) {
            // The current route is compared first and launchSingleTop is also set, so repeated
            // tickets do not stack several qq_login entries.
            val cur = navController.currentBackStackEntry?.destination?.route
            if (cur != "qq_login") navController.navigate("qq_login") {
                launchSingleTop = true
            }
        }
    }
    // Each route string here must match what the route helpers pass to go or navigate, or
    // navigation throws for an unknown destination.
    NavHost(navController, startDestination = "login") {
        composable("login") { loginRoute(it, vm, navController, ::go) }
        composable("forgot_password") { forgotPasswordRoute(it, vm) { navController.popBackStack() } }
        composable("register") { registerRoute(it, vm, navController, ::go) }
        composable("sms_login") { smsLoginRoute(it, vm, { navController.popBackStack() }, ::go) }
        composable("sms_register") { smsRegisterRoute(it, vm) { navController.popBackStack() } }
        composable("qq_login") { qqLoginRoute(it, vm, navController) }
        composable("help") { loginHelpRoute(it, navController, state) }
        // The {docId} segment is a path argument that loginPolicyRoute reads from the back stack
        // entry.
        composable("policy/{docId}") {
            loginPolicyRoute(it) { navController.popBackStack() }
        }
    }
}

/**
 * Full-screen branded placeholder shown while the phase is CHECKING; it takes no input and only
 * reads siteName.
 */
@Composable
private fun ConnectingScreen(state: AppUiState) {
    // 渐变品牌连接页：背景取主题的 hero 渐变色
    val hero = LocalExtraColors.current.heroColors
    // 深色渐变背景，状态栏使用浅色图标
    DarkHeroStatusBarEffect(hero.firstOrNull() ?: Color(0xFF0B1B3A))
    // heroBrush turns the theme's hero color list into the background. The same list's first color
    // drives the status bar effect above so the two agree.
    Box(
        Modifier
            .fillMaxSize()
            .background(heroBrush(hero)),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            QLogo(size = 72.dp)
            Spacer(Modifier.height(24.dp))
            // A blank siteName falls back to a fixed title, so the screen never shows an empty
            // heading.
            Text(
                state.siteName.ifBlank { "QQ群管后台" },
                color = Color.White,
                style = AppTextStyles.titleLarge,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "正在连接服务器…",
                color = Color.White.copy(alpha = 0.75f),
                style = AppTextStyles.bodyMedium,
            )
            Spacer(Modifier.height(24.dp))
            // No progress value is passed, so the indicator spins indefinitely until the phase
            // changes.
            CircularProgressIndicator(
                Modifier.size(28.dp),
                color = Color.White,
                strokeWidth = 3.dp,
            )
        }
    }
}

// ===== 登录后阶段 NavHost =====

@Composable
internal fun AppNavHost(
    vm: AppViewModel,
    state: AppUiState,
    isDark: Boolean,
    onDarkModeChange: (Boolean) -> Unit,
) {
    // This controller is separate from LoginNavHost's; logging in starts a fresh back stack at
    // main.
    val navController = rememberNavController()
    // Held here, outside the NavHost, and saveable, so returning to main from a detail route
    // restores the same tab rather than tab 0.
    var selectedTab by rememberSaveable { mutableStateOf(0) }

    // 进入后刷新当前用户信息
    LaunchedEffect(Unit) { vm.refreshMe(true) }

    // Passed to every detail route as its back action; it pops exactly one entry.
    fun back() { navController.popBackStack() }

    // 权限守卫：非管理员导航到管理员专属路由时转到无权限页
    val adminRoutes = setOf(
        "bots", "bot_manage", "bot_edit", "cards", "sms_channel",
        "conn_check", "view_as", "gbl_review", "coupons", "xufei",
        "udisc", "security",
    )
    // Only the part before the first slash is checked: "bot_edit/3" gives "bot_edit", which is
    // guarded, while "group_detail/5" gives "group_detail", which is not. A route with no slash is
    // checked whole. state.isAdmin is read from the state of the latest composition.
    fun go(route: String) {
        val base = route.substringBefore("/")
        if (base in adminRoutes && !state.isAdmin) navController.navigate("no_permission")
        else navController.navigate(route)
    }

    // main is the start destination, so a fresh login lands on the tab container.
    NavHost(navController, startDestination = "main") {
        // ---- 主 Tab 容器 ----
        composable("main") {
            // MainScreen gets both the saved tab and its setter, so tab changes write back into
            // selectedTab above.
            MainScreen(vm, state, isDark, onDarkModeChange, ::go, selectedTab) { selectedTab = it }
        }

        // ---- 机器人管理 / AI / 支付 ----
        composable("bots") { botsRoute(it, vm, ::back, ::go) }
        composable("ai_chat") { aiChatRoute(it, vm, ::back) }
        composable("ai_ad") { aiAdRoute(it, vm, ::back, ::go) }
        composable("pay_buy") { payBuyRoute(it, vm, ::back, ::go) }
        composable("pay_orders") { payOrdersRoute(it, vm, ::back, ::go) }
        composable("backend_hub") { backendHubRoute(it, vm, ::back, ::go) }
        // 扩展模块（企业微信 / 视频号 / 直播）
        composable("wecom") { wecomRoute(it, vm, ::back) }
        composable("wx_channel") { wxChannelRoute(it, vm, ::back) }
        composable("live") { liveRoute(it, vm, ::back) }
        // 成员与管理
        composable("members") { membersRoute(it, vm, ::back) }
        composable("conn_check") { connCheckRoute(it, vm, ::back) }
        composable("view_as") { viewAsRoute(it, vm, ::back) }
        composable("gbl_review") { gblReviewRoute(it, vm, ::back) }

        // ---- 功能详情（功能 Tab）----
        composable("feature_detail/{featureId}") { featureDetailRoute(it, vm, ::back, ::go) }

        // ---- 授权 / 开通 ----
        composable("license") { licenseRoute(it, vm, ::back, ::go) }
        // {no} is a path argument, so callers must build the full "renew/…" string.
        composable("renew/{no}") { renewRoute(it, vm, ::back) }
        composable("group_open") { groupOpenRoute(it, vm, ::back) }

        // ---- 群管详情 ----
        composable("group_detail/{no}") { groupDetailRoute(it, vm, ::back, ::go) }
        composable("cards") { cardsRoute(it, vm, ::back) }
        composable("coupons") { couponsRoute(it, vm, ::back) }
        composable("gamecast") { gamecastRoute(it, vm, ::back) }
        composable("news") { newsRoute(it, vm, ::back, ::go) }
        composable("news_detail/{slug}") { newsDetailRoute(it, vm, ::back) }
        composable("xufei") { xufeiRoute(it, vm, ::back) }
        composable("game_rank") { gameRankRoute(it, vm, ::back) }
        composable("gift") { giftRoute(it, vm, ::back) }
        composable("udisc") { udiscRoute(it, vm, ::back) }
        composable("security") { securityRoute(it, vm, ::back) }

        // ---- 配置列表 / 编辑 ----
        composable("config_list/{collection}") { configListRoute(it, vm, ::back, ::go) }
        // Two path arguments; both segments must be present or the route does not match.
        composable("config_edit/{collection}/{index}") { configEditRoute(it, vm, ::back) }

        // ---- 我的 / 个人中心 ----
        composable("profile_edit") { profileEditRoute(it, vm, ::back, ::go) }
        composable("password") { passwordRoute(it, vm, ::back) }
        composable("about") { aboutRoute(it, vm, ::back, ::go) }
        composable("update") { updateRoute(it, vm, ::back) }
        composable("invite_stats") { inviteStatsRoute(it, vm, ::back) }
        composable("bot_manage") { botManageRoute(it, vm, ::back, ::go) }
        // The guard's base is "bot_edit", which is in adminRoutes, so every index is blocked for
        // non-admins.
        composable("bot_edit/{index}") { botEditRoute(it, vm, ::back) }

        // ---- 游戏专区 ----
        composable("game_zone") { gameZoneRoute(it, vm, ::back, ::go) }
        // "game_zone_edit" is not in adminRoutes, so go lets any user reach it.
        composable("game_zone_edit/{zoneId}") { gameZoneEditRoute(it, vm, ::back) }

        // ---- 切换账号 / 反馈 ----
        composable("switch_account") { switchAccountRoute(it, vm, ::back) }
        composable("feedback") { feedbackRoute(it, vm, ::back) }
        composable("sms_channel") { smsChannelRoute(it, vm, ::back) }
        composable("qr_login") { qrLoginRoute(it, vm, ::back) }

        // ---- 登录后帮助 / 协议 / 无权限 ----
        composable("help") { helpRoute(it, ::back, state) }
        // Pops the back stack directly instead of going through back(); both pop one entry.
        composable("policy/{docId}") {
            policyRoute(it) { navController.popBackStack() }
        }
        // Only go navigates here, as the redirect target for non-admins requesting an admin route.
        composable("no_permission") {
            adminOnlyRoute(it, ::back)
        }
    }
}

// ===== 主 Tab 容器（4 个 Tab + 状态保持）=====

@Composable
internal fun MainScreen(
    vm: AppViewModel,
    state: AppUiState,
    darkModeEnabled: Boolean,
    onDarkModeChange: (Boolean) -> Unit,
    onNavigate: (String) -> Unit,
    selectedTab: Int,
    onSelectTab: (Int) -> Unit,
) {
    // The same background color is used for the Scaffold and the status bar in QQBotApp.
    val bottomColor = MaterialTheme.colorScheme.background
    Scaffold(
        containerColor = bottomColor,
        bottomBar = { AppBottomBar(selectedTab, onSelectTab) }
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // 0 shows dashboard, 1 groups and 2 features; every other value, including 3, falls to
            // the profile tab.
            when (selectedTab) {
                // onGoShop switches to tab 2 through onSelectTab instead of pushing a route, so
                // the shop stays inside the tab container.
                0 -> DashboardScreen(
                    vm = vm,
                    onGoBots = { onNavigate("bots") },
                    onGoFeature = { launchUrl -> onNavigate(Routes.featureDetail(launchUrl)) },
                    onGoShop = { onSelectTab(2) },
                    onGoUpdate = { onNavigate("update") },
                    onGoInviteStats = { onNavigate("invite_stats") },
                    onGoQrLogin = { onNavigate("qr_login") },
                )
                // The group detail route is built through Routes.groupDetail, so its path format
                // is set there.
                1 -> GroupsScreen(
                    vm = vm,
                    onNavigateToLicense = { onNavigate("license") },
                    onNavigateToGroupOpen = { onNavigate("group_open") },
                    onNavigateToGroupDetail = { groupId -> onNavigate(Routes.groupDetail(groupId)) },
                )
                // Each feature entry goes through onNavigate, so admin-only targets such as udisc
                // and security are checked by go before opening.
                2 -> FeaturesScreen(
                    vm = vm,
                    onFeatureClick = { key -> onNavigate(Routes.featureDetail(key)) },
                    onOpenBotManage = { onNavigate("bot_manage") },
                    onOpenInviteStats = { onNavigate("invite_stats") },
                    onOpenAiAd = { onNavigate("ai_ad") },
                    onOpenPayBuy = { onNavigate("pay_buy") },
                    onOpenGameCast = { onNavigate("gamecast") },
                    onOpenNews = { onNavigate("news") },
                    onOpenBackendHub = { onNavigate("backend_hub") },
                    onOpenXufei = { onNavigate("xufei") },
                    onOpenGameRank = { onNavigate("game_rank") },
                    onOpenGift = { onNavigate("gift") },
                    onOpenUdisc = { onNavigate("udisc") },
                    onOpenSecurity = { onNavigate("security") },
                )
                else -> ProfileScreen(
                    vm = vm,
                    darkTheme = darkModeEnabled,
                    onDarkChange = onDarkModeChange,
                    onBotAccounts = { onNavigate("bots") },
                    onAiChat = { onNavigate("ai_chat") },
                    onLogout = { vm.logout() },
                    onNavigate = onNavigate,
                )
            }
        }
    }
}

// ===== 无权限占位页 =====

@Composable
internal fun AdminOnlyScreen(onBack: () -> Unit) {
    // Both the scaffold's back action and the button below call onBack, so either one leaves the
    // page.
    PageScaffold(title = "无访问权限", onBack = onBack, subtitle = "该功能仅管理员可用") {
        AppCard {
            Text("该功能仅管理员可用", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(12.dp))
            TextButton(onClick = onBack) { Text("返回") }
        }
    }
}
