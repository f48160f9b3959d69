/*
 * Declares the suspending operations a bot backend offers, each returning raw JSON, plus the read
 * timeout for SMS code sends.
 */
@file:JvmName("BotRepositoryKt")

package com.landelor.qqbot.data

import org.json.JSONException
import org.json.JSONObject

interface BotRepository {
    suspend fun boot(): JSONObject
    @Throws(JSONException::class)
    suspend fun login(user: String, pass: String): JSONObject
    suspend fun status(): JSONObject
    suspend fun msgStats(): JSONObject
    /**
     * payload defaults to null, so callers may invoke an action without a body.
     */
    suspend fun call(action: String, payload: JSONObject? = null): JSONObject
}

/**
 * Twelve-second read timeout in milliseconds for the SMS code sends.
 */
internal const val SMS_READ_TIMEOUT_MS = 12_000
