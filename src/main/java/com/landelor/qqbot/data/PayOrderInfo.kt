/*
 * Holds one payment order whose fields all have defaults, and derives display text from them: the
 * fen amount goes through BackendV532.yuan and the status code maps to a Chinese label.
 */
package com.landelor.qqbot.data

/** 支付订单 */
data class PayOrderInfo(
    val orderNo: String = "",
    val type: String = "",
    val typeLabel: String = "",
    val plan: String = "",
    val days: Int = 0,
    val amount: Int = 0,            // 分
    val channel: String = "",
    val method: String = "",
    val channelLabel: String = "",
    val status: String = "",        // pending | paid | shipped | closed | failed
    val createdAt: String = "",
    val paidAt: String = "",
    val shippedAt: String = "",
    val expireAt: Long = 0,
    val target: String = "",
    val cardKind: String = "",
    val user: String = "",
    val deliver: PayDeliverInfo? = null,
) {
    val amountText: String get() = BackendV532.yuan(amount)
    /**
     * Unknown codes are shown as they are; a blank status shows "-".
     */
    val statusLabel: String
        get() = when (status) {
            "pending" -> "待支付"
            "paid" -> "已支付待发货"
            "shipped" -> "已完成"
            "closed" -> "已关闭"
            "failed" -> "下单失败"
            else -> status.ifBlank { "-" }
        }
    /**
     * Only shipped, closed and failed count as final; pending, paid and any unknown code do not.
     */
    val isTerminal: Boolean get() = status in setOf("shipped", "closed", "failed")
}
