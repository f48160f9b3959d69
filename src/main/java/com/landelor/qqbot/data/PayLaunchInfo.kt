/*
 * Payment launch parameters; every property defaults to empty, including the fields map.
 */
package com.landelor.qqbot.data

data class PayLaunchInfo(
    val kind: String = "",
    val codeUrl: String = "",
    val url: String = "",
    val payLabel: String = "",
    val action: String = "",
    val fields: Map<String, String> = emptyMap(),
)
