/*
 * Holds one deduction coupon's fields and derives its display text; the scope, description and
 * expiry labels come from BackendV6xx, while the status and limit text are built here.
 */
package com.landelor.qqbot.data

/** 抵扣券。*/
data class CouponInfo(
    val id: String = "",
    val code: String = "",
    val kind: String = "percent",
    val value: Int = 0,
    val scope: String = "all",
    val maxUse: Int = 0,               // 0=不限次数，否则总使用上限
    val perUserLimit: Int = 0,         // 0=每人不限，否则每人最多用几次
    val expireAt: Long = 0L,
    val status: String = "active",    // "active" / "void"
    val note: String = "",
    val createdAt: String = "",
    val createdBy: String = "",
    val used: Int = 0,                 // 已使用次数
) {
    /**
     * Only the exact string "void" reads as voided, so any other status, even an unknown one,
     * shows as valid.
     */
    val statusLabel: String get() = if (status == "void") "已作废" else "有效"
    /** 使用范围中文。*/
    val scopeLabel: String get() = BackendV6xx.couponScope(scope)
    /** 券描述。*/
    val descLabel: String get() = BackendV6xx.couponDesc(kind, value)
    /** 过期时间展示。*/
    val expireText: String get() = BackendV6xx.timeText(expireAt)
    /** 使用限制展示（含单用户限额）。*/
    val limitText: String get() {
        // Zero means unlimited, so maxUse 5 gives "限 5 次".
        val base = if (maxUse > 0) "限 $maxUse 次" else "不限次数"
        // With perUserLimit 2, " · 每人限 2 次" is appended; zero appends nothing.
        return base + if (perUserLimit > 0) " · 每人限 $perUserLimit 次" else ""
    }
}
