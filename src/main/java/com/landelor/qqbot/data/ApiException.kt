package com.landelor.qqbot.data

/**
 * API 统一异常。
 *
 * [code] 为错误码。
 */
class ApiException(val code: Int, message: String) : Exception(message)
