package com.landelor.qqbot.data

/** 短信发送后的诊断结果。 */
data class SmsDiagInfo(
    val rawCode: String = "",            // 返回码
    val submitted: Boolean = false,
    val chargedImmediately: Boolean = false,
    val ms: Int = 0,                     // 耗时（毫秒）
    val content: String = "",
    val charset: String = "",
    val scheme: String = "",
    val verdict: String = "",            // 诊断结论文案
    val sentBefore: String = "",         // 发送前样本
    val sentAfter: String = "",          // 发送后样本
    val balanceBefore: String = "",
    val balanceAfter: String = ""
)
