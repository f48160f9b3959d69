package com.landelor.qqbot.data

/** 自动化连通性自检结果。*/
data class ConnCheckInfo(
    val verdict: String = "",
    val summary: String = "",
    val counts: CheckCounts = CheckCounts(),
    val items: List<BackendCheckItem> = emptyList(),
    val ips: ConnCheckIps = ConnCheckIps(),
    val hookUrl: String = "",
    val cronUrl: String = "",
)
