/*
 * Turns the row keys that ProfileEditScreen reports into routes through a fixed title table, and
 * hands the result to go.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.ProfileEditScreen

/** ProfileEditScreen 以行标题为键导航：标题 -> 已注册的路由。 */
private val PROFILE_ROW_ROUTES = mapOf(
    "个人资料" to Routes.PROFILE_EDIT,
    "修改密码" to Routes.PASSWORD,
    "设备管理" to Routes.SWITCH_ACCOUNT,
    "权限管理" to Routes.VIEW_AS,
    "隐私与安全" to Routes.SECURITY,
    "登录帮助" to Routes.HELP,
    "反馈意见" to Routes.FEEDBACK,
    "当前版本" to Routes.ABOUT,
    "用户协议" to Routes.policy("agreement"),
    "隐私政策" to Routes.policy("privacy"),
    "信息收集清单" to Routes.policy("pii"),
    "第三方共享清单" to Routes.policy("third_party"),
    "已加群的群" to Routes.LICENSE,
    "卡密管理与后台" to Routes.CARDS,
    "用户管理" to Routes.MEMBERS,
)

/**
 * Maps the screen's row keys to routes; go (with its admin guard) receives the route.
 */
internal class ProfileEditDestination(private val vm: AppViewModel, private val back: () -> Unit, private val go: (String) -> Unit) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A key missing from PROFILE_ROW_ROUTES goes to go unchanged and is treated as a route
        // itself, while a known title such as "用户管理" becomes Routes.MEMBERS.
        ProfileEditScreen(vm, back) { key -> go(PROFILE_ROW_ROUTES[key] ?: key) }
    }
}
