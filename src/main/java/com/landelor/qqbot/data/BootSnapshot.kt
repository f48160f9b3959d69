/*
 * Holds one immutable snapshot of startup data: the raw JSON, typed lists and summary counters.
 */
package com.landelor.qqbot.data

import org.json.JSONObject

/**
 * Every parameter has a default, so BootSnapshot() builds an empty value. JSONObject compares by
 * identity, and each default call makes a new one, so BootSnapshot() != BootSnapshot(). Counters
 * such as totalBots are separate fields and are not derived from the list sizes.
 */
data class BootSnapshot(
    val raw: JSONObject = JSONObject(),
    val me: MeInfo = MeInfo(),
    val groups: List<GroupInfo> = emptyList(),
    val features: List<FeatureInfo> = emptyList(),
    val messages: List<MessageInfo> = emptyList(),
    val bots: List<BotInfo> = emptyList(),
    val botDetails: List<BotDetail> = emptyList(),
    val trend: List<TrendPoint> = emptyList(),
    val signinConfigs: List<SigninConfig> = emptyList(),
    val aiSettings: AiSettings = AiSettings(),
    val aiLogs: List<AiLog> = emptyList(),
    val license: LicenseSummary = LicenseSummary(),
    val licenseGroups: List<LicenseGroup> = emptyList(),
    val cardLogs: List<CardLog> = emptyList(),
    val siteName: String = "QQ群管后台",
    val phpVersion: String = "-",
    val serverTime: String = "",
    val version: String = "5.16.0",
    val processRate: Float = 1f,
    val todayMessages: Int = 0,
    val onlineBots: Int = 0,
    val totalBots: Int = 0,
    val handledMessages: Int = 0,
    val totalMessages: Int = 0
)
