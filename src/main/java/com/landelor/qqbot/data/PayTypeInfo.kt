package com.landelor.qqbot.data

/** 可购买的授权类型及其套餐 */
data class PayTypeInfo(
    val type: String = "",
    val label: String = "",
    val enabled: Boolean = false,
    val plans: List<PayPlanInfo> = emptyList(),
)
