/*
 * Carries one group's license state, expiry and bound bot as immutable values; every field has a
 * default, so partial data still builds a record.
 */
package com.landelor.qqbot.data

data class LicenseGroup(
    val no: String = "",
    val name: String = "",
    val active: Boolean = true,
    val permanent: Boolean = false,
    val unactivated: Boolean = false,
    val expired: Boolean = false,
    val expireText: String = "",
    val daysLeft: Int = 0,
    val label: String = "",
    val botName: String = "未绑定",
    val botId: String = "",
    val serviceOn: Boolean = false,
    val avatar: String = "",
    val owner: String = "",
)
