/*
 * Payment delivery result whose fields all default to empty or zero, allowing partial
 * construction.
 */
package com.landelor.qqbot.data

data class PayDeliverInfo(
    val kind: String = "",
    val text: String = "",
    val cardCode: String = "",
    val cardKindLabel: String = "",
    val expireText: String = "",
    /** 钱包增加的点数 */
    val quotaWalletGain: Int = 0,
)
