package com.landelor.qqbot.data

/** 当前 Bot 已装载的功能插件 */
data class FeatureInfo(
    val id: String,
    val name: String,
    val description: String,
    val emoji: String,
    val tintIndex: Int,
    /** 本群对该功能是否开启 */
    val enabled: Boolean,
    /** 该功能在本 Bot 的已开群数 */
    val enabledGroupCount: Int,
    val online: Boolean
)
