/*
 * Carries a coupon preview or validation outcome, defaulting to ok false with zero amounts.
 */
package com.landelor.qqbot.data

/** 卡券预览/校验结果 */
data class CouponPreview(
    val ok: Boolean = false,
    val code: String = "",
    val finalFen: Int = 0,
    val discount: Int = 0,
    val original: Int = 0,
    val label: String = "",
    val kind: String = "",
    val msg: String = ""
) {
    /**
     * Getter with no backing field, so BackendV6xx.yuan runs again on every access.
     */
    val finalText: String get() = BackendV6xx.yuan(finalFen)
    val discountText: String get() = BackendV6xx.yuan(discount)
}
