/*
 * Connects each navigation route to its screen. Every function is an AnimatedContentScope
 * extension that takes the current back stack entry plus only the dependencies its route uses. It
 * then does one of three things: calls a destination object as scope-and-entry invoke, calls a
 * route class member inside with() so this scope stays in reach as a receiver, or calls a screen
 * directly when the entry is not needed. These functions build a new object on every call, so
 * lasting state cannot sit in those objects.
 */
package com.landelor.qqbot.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.screens.QQLoginScreen
import com.landelor.qqbot.ui.screens.SmsRegisterScreen

// AppNav 的路由入口：每个 composable(route) { } 把当前 NavBackStackEntry 连同参数交给对应的路由类。

@Composable internal fun AnimatedContentScope.loginRoute(entry: NavBackStackEntry, vm: AppViewModel, navController: NavHostController, go: (String) -> Unit) = with(LoginRoute(vm, navController, go)) { invoke(entry) }
/**
 * Route classes used with with() take back here, while login and register receive navController
 * instead.
 */
@Composable internal fun AnimatedContentScope.forgotPasswordRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = with(ForgotPasswordRoute(vm, back)) { invoke(entry) }
/**
 * Gets both navController and go, unlike the simpler routes that only take back.
 */
@Composable internal fun AnimatedContentScope.registerRoute(entry: NavBackStackEntry, vm: AppViewModel, navController: NavHostController, go: (String) -> Unit) = with(RegisterRoute(vm, navController, go)) { invoke(entry) }
@Composable internal fun AnimatedContentScope.smsLoginRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit, go: (String) -> Unit) = with(SmsLoginRoute(vm, back, go)) { invoke(entry) }
/**
 * The entry is ignored, since SmsRegisterScreen needs only the view model and back.
 */
@Composable internal fun AnimatedContentScope.smsRegisterRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = SmsRegisterScreen(vm, back)
/**
 * Back is built here as navController.popBackStack() rather than passed in.
 */
@Composable internal fun AnimatedContentScope.qqLoginRoute(entry: NavBackStackEntry, vm: AppViewModel, navController: NavHostController) = QQLoginScreen(vm) { navController.popBackStack() }
/**
 * Back again comes from popBackStack. HelpDestination reads allowRegister from the state passed on
 * this call.
 */
@Composable internal fun AnimatedContentScope.loginHelpRoute(entry: NavBackStackEntry, navController: NavHostController, state: AppUiState) = HelpDestination({ navController.popBackStack() }, state)(this, entry)
/**
 * Same PolicyDestination as policyRoute below, differing only in where it is wired.
 */
@Composable internal fun AnimatedContentScope.loginPolicyRoute(entry: NavBackStackEntry, back: () -> Unit) = PolicyDestination(back)(this, entry)
/**
 * BotsContent and the other *Content classes are called directly with (this, entry), like the
 * destinations.
 */
@Composable internal fun AnimatedContentScope.botsRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit, go: (String) -> Unit) = BotsContent(vm, back, go)(this, entry)
@Composable internal fun AnimatedContentScope.aiChatRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = AiChatDestination(vm, back)(this, entry)
@Composable internal fun AnimatedContentScope.aiAdRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit, go: (String) -> Unit) = AiAdDestination(vm, back, go)(this, entry)
/**
 * The buy and orders destinations link to each other by the route strings "pay_orders" and
 * "pay_buy" through go, so renaming either route means changing both.
 */
@Composable internal fun AnimatedContentScope.payBuyRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit, go: (String) -> Unit) = PayBuyDestination(vm, back, go)(this, entry)
@Composable internal fun AnimatedContentScope.payOrdersRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit, go: (String) -> Unit) = PayOrdersDestination(vm, back, go)(this, entry)
@Composable internal fun AnimatedContentScope.backendHubRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit, go: (String) -> Unit) = with(BackendHubRoute(vm, back, go)) { invoke(entry) }
@Composable internal fun AnimatedContentScope.wecomRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = with(WecomRoute(vm, back)) { invoke(entry) }
@Composable internal fun AnimatedContentScope.wxChannelRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = with(WxRoute(vm, back)) { invoke(entry) }
/**
 * Live, members, connCheck, viewAs, gblReview and featureDetail use route classes exposing
 * Content(entry) instead of invoke.
 */
@Composable internal fun AnimatedContentScope.liveRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = with(AppNavHostLiveRoute(vm, back)) { Content(entry) }
@Composable internal fun AnimatedContentScope.membersRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = with(AppNavHostMembersRoute(vm, back)) { Content(entry) }
@Composable internal fun AnimatedContentScope.connCheckRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = with(ConnSelfcheckRoute(vm, back)) { Content(entry) }
@Composable internal fun AnimatedContentScope.viewAsRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = with(ViewAsRoute(vm, back)) { Content(entry) }
@Composable internal fun AnimatedContentScope.gblReviewRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = with(GblReviewRoute(vm, back)) { Content(entry) }
@Composable internal fun AnimatedContentScope.featureDetailRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit, go: (String) -> Unit) = with(FeatureDetailRoute(vm, back, go)) { Content(entry) }
/**
 * License screen content also gets go, for onward navigation from that screen.
 */
@Composable internal fun AnimatedContentScope.licenseRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit, go: (String) -> Unit) = LicenseScreenContent(vm, back, go)(this, entry)
@Composable internal fun AnimatedContentScope.renewRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = RenewScreenContent(vm, back)(this, entry)
@Composable internal fun AnimatedContentScope.groupOpenRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = GroupOpenContent(vm, back)(this, entry)
@Composable internal fun AnimatedContentScope.groupDetailRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit, go: (String) -> Unit) = GroupDetailContent(vm, back, go)(this, entry)
@Composable internal fun AnimatedContentScope.cardsRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = CardsContent(vm, back)(this, entry)
@Composable internal fun AnimatedContentScope.couponsRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = CouponsContent(vm, back)(this, entry)
@Composable internal fun AnimatedContentScope.gamecastRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = GameCastContent(vm, back)(this, entry)
/**
 * The list gets go so it can open detail pages. The detail destination below takes only vm and
 * back.
 */
@Composable internal fun AnimatedContentScope.newsRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit, go: (String) -> Unit) = NewsListDestination(vm, back, go)(this, entry)
@Composable internal fun AnimatedContentScope.newsDetailRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = NewsDetailDestination(vm, back)(this, entry)
@Composable internal fun AnimatedContentScope.xufeiRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = XufeiDestination(vm, back)(this, entry)
@Composable internal fun AnimatedContentScope.gameRankRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = GameRankDestination(vm, back)(this, entry)
@Composable internal fun AnimatedContentScope.giftRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = GiftDestination(vm, back)(this, entry)
@Composable internal fun AnimatedContentScope.udiscRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = UdiscDestination(vm, back)(this, entry)
@Composable internal fun AnimatedContentScope.securityRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = SecurityDestination(vm, back)(this, entry)
/**
 * Config list gets go for opening the editor; configEdit below has no go.
 */
@Composable internal fun AnimatedContentScope.configListRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit, go: (String) -> Unit) = ConfigListDestination(vm, back, go)(this, entry)
@Composable internal fun AnimatedContentScope.configEditRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = ConfigEditDestination(vm, back)(this, entry)
@Composable internal fun AnimatedContentScope.profileEditRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit, go: (String) -> Unit) = ProfileEditDestination(vm, back, go)(this, entry)
@Composable internal fun AnimatedContentScope.passwordRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = PasswordDestination(vm, back)(this, entry)
@Composable internal fun AnimatedContentScope.aboutRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit, go: (String) -> Unit) = AboutDestination(vm, back, go)(this, entry)
@Composable internal fun AnimatedContentScope.updateRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = UpdateDestination(vm, back)(this, entry)
@Composable internal fun AnimatedContentScope.inviteStatsRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = InviteStatsDestination(vm, back)(this, entry)
/**
 * Bot management follows the list-plus-edit pattern: go here, and back only for botEdit.
 */
@Composable internal fun AnimatedContentScope.botManageRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit, go: (String) -> Unit) = BotManageDestination(vm, back, go)(this, entry)
@Composable internal fun AnimatedContentScope.botEditRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = BotEditDestination(vm, back)(this, entry)
@Composable internal fun AnimatedContentScope.gameZoneRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit, go: (String) -> Unit) = GameZoneDestination(vm, back, go)(this, entry)
/**
 * GameZoneEditDestination turns a "new" or missing zoneId argument into an empty id.
 */
@Composable internal fun AnimatedContentScope.gameZoneEditRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = GameZoneEditDestination(vm, back)(this, entry)
@Composable internal fun AnimatedContentScope.switchAccountRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = SwitchAccountDestination(vm, back)(this, entry)
@Composable internal fun AnimatedContentScope.feedbackRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = FeedbackDestination(vm, back)(this, entry)
@Composable internal fun AnimatedContentScope.smsChannelRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = SmsChannelDestination(vm, back)(this, entry)
/**
 * QrLoginDestination gets the view model and back only.
 */
@Composable internal fun AnimatedContentScope.qrLoginRoute(entry: NavBackStackEntry, vm: AppViewModel, back: () -> Unit) = QrLoginDestination(vm, back)(this, entry)
/**
 * Shares HelpDestination with loginHelpRoute; here the caller supplies back directly.
 */
@Composable internal fun AnimatedContentScope.helpRoute(entry: NavBackStackEntry, back: () -> Unit, state: AppUiState) = HelpDestination(back, state)(this, entry)
@Composable internal fun AnimatedContentScope.policyRoute(entry: NavBackStackEntry, back: () -> Unit) = PolicyDestination(back)(this, entry)
/**
 * AdminOnlyDestination takes no view model, only back.
 */
@Composable internal fun AnimatedContentScope.adminOnlyRoute(entry: NavBackStackEntry, back: () -> Unit) = AdminOnlyDestination(back)(this, entry)
