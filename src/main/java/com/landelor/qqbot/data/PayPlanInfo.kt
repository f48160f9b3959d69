/*
 * Describes one plan's price in fen, with its display text.
 */
package com.landelor.qqbot.data

/** 套餐价格 */
data class PayPlanInfo(
    val plan: String = "",
    val label: String = "",
    val days: Int = 0,
    val fen: Int = 0,            // 分
) {
    /**
     * A price of zero or below shows 未定价 instead.
     */
    val priceText: String get() = if (fen > 0) BackendV532.yuan(fen) else "未定价"
}
