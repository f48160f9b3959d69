/*
 * Records which encryption self-test steps passed, plus a free-text message.
 */
package com.landelor.qqbot.data

/** 加解密自测报告。 */
data class WecryptoTestInfo(
    val sign: Boolean = false,
    val encrypt: Boolean = false,
    val decrypt: Boolean = false,
    val replyPackage: Boolean = false,
    val msg: String = "",
) {
    /**
     * Ignores msg; true only when all four step flags are true.
     */
    val allOk get() = sign && encrypt && decrypt && replyPackage
}
