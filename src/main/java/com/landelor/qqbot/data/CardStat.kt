/*
 * Card counts by status, with a total plus unused, used and void counts, all starting at zero.
 */
package com.landelor.qqbot.data

data class CardStat(val all: Int = 0, val unused: Int = 0, val used: Int = 0, val void: Int = 0)
