/*
 * Holds all of the app's screen state as one immutable value. It covers the login phase and login
 * options, server feature switches, and the card, batch, update, invite, game-zone, SMS and news
 * sections, each with its own busy, loaded or error flags. Data fetched from the server is kept in
 * the snapshot field, and the getters at the end of the class read through it. Every property is a
 * val with a default, so a change means copy(...) builds a new state, and a default-constructed
 * instance is the state before anything has loaded.
 */
package com.landelor.qqbot

import com.landelor.qqbot.data.AppSignatureInfo
import com.landelor.qqbot.data.BootSnapshot
import com.landelor.qqbot.data.CardBatchInfo
import com.landelor.qqbot.data.CardBatchLog
import com.landelor.qqbot.data.CardInfo
import com.landelor.qqbot.data.CardStat
import com.landelor.qqbot.data.FeedbackItem
import com.landelor.qqbot.data.GameZoneInfo
import com.landelor.qqbot.data.GameZoneVersion
import com.landelor.qqbot.data.InviteInfo
import com.landelor.qqbot.data.InviteStats
import com.landelor.qqbot.data.NewsArticle
import com.landelor.qqbot.data.NewsItem
import com.landelor.qqbot.data.PayDeliverInfo
import com.landelor.qqbot.data.QqConnectConfig
import com.landelor.qqbot.data.QqTicketInfo
import com.landelor.qqbot.data.SmsChannelInfo
import com.landelor.qqbot.data.SmsDiagInfo
import com.landelor.qqbot.data.SmsSendMeta
import com.landelor.qqbot.data.SplashConfig
import com.landelor.qqbot.data.UpdateInfo

/**
 * List fields default to emptyList(), so the matching loaded flags (cardsLoaded, inviteLoaded,
 * gameZoneLoaded, splashLoaded, newsLoaded) are what tell "not fetched yet" apart from "fetched
 * and empty". Most server switches default to false, but qrLoginEnabled and qqConnectAllowRegister
 * default to true. gameZoneSaveTick is a counter: data class equality compares every constructor
 * field, so raising it makes the new state unequal to the old one even when nothing else changed.
 * Any new constructor field needs a default, or every existing AppUiState() call stops compiling.
 */
data class AppUiState(
    val phase: AuthPhase = AuthPhase.CHECKING,
    val busy: Boolean = false,
    val error: String? = null,
    /** 操作成功后的短暂提示 */
    val toast: String? = null,
    val lastUser: String = "",
    val remember: Boolean = true,
    val snapshot: BootSnapshot = BootSnapshot(),
    val siteVersion: String = "5.16.0",
    /** 网站是否开放用户注册 */
    val allowRegister: Boolean = false,
    /** 注册是否需要邮箱验证码 */
    val requireEmailVerify: Boolean = false,
    /** 服务端是否已配置邮件推送 */
    val mailEnabled: Boolean = false,
    /** QQ 互联登录是否开启 */
    val qqConnectEnabled: Boolean = false,
    /** App 通行证登录是否开启 */
    val qqAppLoginEnabled: Boolean = false,
    /** QQ 登录跳转中 */
    val qqAppBusy: Boolean = false,
    val qqConnectAllowRegister: Boolean = true,
    val qqConnectCallback: String = "",
    /** QQ 互联授权页链接 */
    val qqLoginUrl: String = "",
    /** QQ 登录票据 */
    val qqTicket: QqTicketInfo? = null,
    val qqConfig: QqConnectConfig? = null,
    /** QQ 登录诊断日志 */
    val qqDebug: String = "",
    val qqCanResume: Boolean = false,
    /** 本应用签名信息 */
    val appSignature: AppSignatureInfo = AppSignatureInfo(),
    val registerSuccess: Boolean = false,
    /** 服务端是否已启用AI */
    val aiEnabledOnServer: Boolean = false,
    /** AI 广告授权码 */
    val licenseKey: String = "",
    /** 卡密列表 / 统计 / 是否已加载 */
    val cards: List<CardInfo> = emptyList(),
    val cardStat: CardStat = CardStat(),
    val cardsLoaded: Boolean = false,
    val cardsBusy: Boolean = false,
    /** 新增卡密后展示的卡密原文 */
    val generatedCodes: List<String> = emptyList(),
    /** 卡密批次 */
    val batches: List<CardBatchInfo> = emptyList(),
    val batchLogs: List<CardBatchLog> = emptyList(),
    val batchBusy: Boolean = false,
    /** 最近一次订单发货结果 */
    val payDeliverInfo: PayDeliverInfo? = null,
    /** 用户信息最近刷新时间 */
    val meUpdatedAt: Long = 0L,

    // ==== 应用更新 ====
    val updateInfo: UpdateInfo? = null,
    val updateChecking: Boolean = false,
    val updateDownloading: Boolean = false,
    val updateProgress: Int = 0,
    val updateError: String? = null,
    /** 安装包是否已下载完成 */
    val updateReady: Boolean = false,
    /** 是否缺少安装未知来源应用的权限 */
    val updateNeedPermission: Boolean = false,
    /** 服务端是否有新版本 */
    val updateAvailable: Boolean = false,
    /** 是否展示新版本提示横条 */
    val updateBanner: Boolean = false,
    /** 最近一次检查更新的时间戳（ms，0=从未） */
    val updateCheckedAt: Long = 0L,

    // ==== 推广信息 ====
    val inviteInfo: InviteInfo = InviteInfo(),
    val inviteStats: InviteStats = InviteStats(),
    val inviteBusy: Boolean = false,
    val inviteLoaded: Boolean = false,

    // ==== 我的游戏 ====
    val gameZones: List<GameZoneInfo> = emptyList(),
    val gameZoneActiveId: String = "",
    val gameSignActive: Boolean = false,
    val gameSignExpireText: String = "",
    val gameZoneVersions: List<GameZoneVersion> = emptyList(),
    val gameZoneCanLocal: Boolean = false,
    val gameZoneBusy: Boolean = false,
    val gameZoneLoaded: Boolean = false,
    /** 大区选择保存计数 */
    val gameZoneSaveTick: Int = 0,

    // ==== 开屏 / 意见反馈 ====
    val splash: SplashConfig = SplashConfig(),
    val splashLoaded: Boolean = false,
    val feedbacks: List<FeedbackItem> = emptyList(),
    val feedbackBusy: Boolean = false,
    /** 本程序版本 */
    val appVersion: String = "",

    // ==== 短信验证码 / 手机号绑定 ====
    val smsEnabled: Boolean = false,        // 短信登录是否开启
    val smsAllowRegister: Boolean = false,  // 短信验证码是否允许注册
    val smsMailEnabled: Boolean = false,    // 服务端是否已配置邮件推送
    val phone: String = "",                 // 已绑定的手机号
    val phoneBound: Boolean = false,
    val smsBusy: Boolean = false,           // 绑定中
    val smsSending: Boolean = false,        // 发送验证码中
    val smsLastSend: SmsSendMeta = SmsSendMeta(),
    // ==== 短信通道 / 诊断 ====
    val smsChannel: SmsChannelInfo? = null,
    val smsChannelBusy: Boolean = false,
    val smsDiag: SmsDiagInfo? = null,

    /** 本地凭据：是否已保存过账号凭据 */
    val hasSavedCredentials: Boolean = false,
    /** 「领取卡密」弹层是否打开 */
    val redeemSheetOpen: Boolean = false,
    /** 本地凭据问题描述 */
    val credentialIssue: String = "",
    /** 上次生物识别错误（空=无） */
    val biometricLastError: String = "",

    /** 服务端是否启用扫码登录 */
    val qrLoginEnabled: Boolean = true,
    /** 扫码登录口令有效期（秒） */
    val qrLoginTtl: Int = 300,

    /** 服务器插件开关：sqlsrv / 游戏专区 / 推广 / AI助手 / ICP备案 */
    val serverSqlSrv: Boolean = false,
    val serverGameEnabled: Boolean = false,
    val serverInviteEnabled: Boolean = false,
    val serverAiEnabled: Boolean = false,
    val serverIcpNo: String = "",
    val serverIcpUrl: String = "",
    /** 是否已开启两步验证 */
    val twofaEnabled: Boolean = false,

    // ==== 资讯动态 ====
    val newsItems: List<NewsItem> = emptyList(),
    val newsLoading: Boolean = false,
    val newsLoaded: Boolean = false,
    val newsError: String? = null,
    val newsArticle: NewsArticle? = null,
    val newsArticleSlug: String = "",
    val newsArticleLoading: Boolean = false,
    val newsArticleError: String? = null
) {
    // The getters from here down have no backing field and read the current snapshot on each
    // access. After copy(snapshot = ...) they reflect the new snapshot with nothing to refresh.
    // Because they are outside the primary constructor, they take no part in equals, hashCode,
    // toString or copy.
    val groups get() = snapshot.groups
    val features get() = snapshot.features
    val messages get() = snapshot.messages
    val trend get() = snapshot.trend
    val bots get() = snapshot.bots
    val botDetails get() = snapshot.botDetails
    val signinConfigs get() = snapshot.signinConfigs
    val aiSettings get() = snapshot.aiSettings
    val aiLogs get() = snapshot.aiLogs
    val license get() = snapshot.license
    val licenseGroups get() = snapshot.licenseGroups
    val cardLogs get() = snapshot.cardLogs
    val me get() = snapshot.me
    // Builds a new list of each group's number on every access, in the order of groups; an empty
    // groups list gives an empty list.
    val groupNos get() = groups.map { it.number }
    // The logged-in account comes from the user of me in the snapshot.
    val account get() = snapshot.me.user
    // Uses me.name when it has any non-whitespace character. Otherwise it falls back by isAdmin to
    // "超级管理员" (super administrator) or "普通用户" (ordinary user). For example, a name of "  " with
    // isAdmin true yields "超级管理员", while a name of "运营" is returned unchanged whatever isAdmin is.
    val roleName get() = snapshot.me.name.ifBlank { if (snapshot.me.isAdmin) "超级管理员" else "普通用户" }
    val isAdmin get() = snapshot.me.isAdmin
    val siteName get() = snapshot.siteName
    val phpVersion get() = snapshot.phpVersion
    val version get() = snapshot.version
    val processRate get() = snapshot.processRate
    val todayMessages get() = snapshot.todayMessages
    val onlineBots get() = snapshot.onlineBots
    val totalBots get() = snapshot.totalBots
    // Reaches two levels down, to expireText of the snapshot's license, so it changes whenever a
    // new snapshot carries a different license.
    val licenseExpire get() = snapshot.license.expireText
    // Exposes the snapshot's raw field as it is, with no parsing here.
    val rawData get() = snapshot.raw
}
