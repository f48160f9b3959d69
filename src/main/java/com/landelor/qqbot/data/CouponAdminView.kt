package com.landelor.qqbot.data

/** 管理端抵扣券视图。*/
data class CouponAdminView(
    val coupons: List<CouponInfo> = emptyList(),
    val logs: List<CouponLogInfo> = emptyList(),
    val stat: CouponStat = CouponStat()
)
