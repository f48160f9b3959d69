package com.landelor.qqbot.data

/** 连通性自检的 IP 信息：客户端 IP / 上报 IP / 解析 IP / 目标主机与端口。*/
data class ConnCheckIps(
    val client: String = "",
    val report: String = "",
    val resolved: String = "",
    val host: String = "",
    val port: String = "",
    val reportAt: String = "",             // 上报时间
    val synced: Boolean = false,
)
