package com.landelor.qqbot.data

/** 优惠券统计 */
data class CouponStat(
    val all: Int = 0,
    val active: Int = 0,
    val void: Int = 0,
    val used: Int = 0,
    /** 已过期（未作废但过了有效期） */
    val expired: Int = 0
)
