/*
 * Tallies check results as ok, warn and fail, each starting at zero.
 */
package com.landelor.qqbot.data

data class CheckCounts(val ok: Int = 0, val warn: Int = 0, val fail: Int = 0)
