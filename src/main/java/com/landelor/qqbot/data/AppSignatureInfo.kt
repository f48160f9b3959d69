package com.landelor.qqbot.data

/**
 * 本地应用签名摘要（由客户端读取）。
 */
data class AppSignatureInfo(
  val packageName: String = "",
  val versionName: String = "",
  val signatureMd5: String = "",
  /** MD5 十六进制加冒号分段展示 */
  val signatureMd5Pretty: String = "",
  val signatureSha1: String = ""
)
