@file:JvmName("BotRepositoryKt")

package com.landelor.qqbot.data

/**
 * Twelve-second read timeout in milliseconds, private to this file.
 */
private const val SMS_READ_TIMEOUT_MS = 12_000
