/*
 * Plain immutable summary of one bot for display, with no defaults or derived values.
 */
package com.landelor.qqbot.data

data class BotInfo(val name: String, val uin: String, val online: Boolean, val protocolAddress: String, val messagesToday: Int, val uptime: String)
