/*
 * Status flags plus callback and login URL strings; every field has a default, so partial data
 * still builds.
 */
package com.landelor.qqbot.data

data class QqConnectStatus(
    val enabled: Boolean = false,
    val configured: Boolean = false,
    val allowRegister: Boolean = true,
    val mailEnabled: Boolean = false,
    val callback: String = "",
    val loginUrl: String = ""
)
