/*
 * One coupon usage record with empty or zero defaults; discountText is recomputed from the fen
 * discount on every read.
 */
package com.landelor.qqbot.data

/** 卡券使用记录 */
data class CouponLogInfo(
    val code: String = "",
    val user: String = "",
    val orderNo: String = "",
    val type: String = "",
    /** 抵扣额（分） */
    val discount: Int = 0,
    val time: String = ""
) {
    val discountText: String get() = BackendV6xx.yuan(discount)
}
