/*
 * Log entry linking a card code, its kind and days to a user, group and time.
 */
package com.landelor.qqbot.data

data class CardLog(val user: String = "", val groupNo: String = "", val code: String = "", val days: Int = 0, val time: String = "", val kind: String = "")
