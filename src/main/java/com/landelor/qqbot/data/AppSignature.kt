/*
 * Reads this app's package name, version name and first signing certificate. It hashes that
 * certificate into MD5 and SHA-1 hex strings and returns them in an AppSignatureInfo. Each lookup
 * or hash step that fails yields empty strings.
 */
package com.landelor.qqbot.data

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

/**
 * 读取本客户端 APK 的证书签名摘要。
 * 读取或解析异常时回退为空串。
 */
fun readAppSignature(context: Context): AppSignatureInfo {
  val pm = context.packageManager
  val pkg = context.packageName
  // API level P and above use the signing-certificate flag; older levels use the deprecated
  // signatures flag.
  val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    PackageManager.GET_SIGNING_CERTIFICATES
  } else {
    @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
  }
  val info = runCatching { pm.getPackageInfo(pkg, flags) }.getOrNull()
  val sigs: Array<Signature>? = if (info == null) {
    null
  } else runCatching {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      info.signingInfo?.apkContentsSigners
    } else {
      @Suppress("DEPRECATION") info.signatures
    }
  }.getOrNull()
  // Only the first signer is used; with no signers both digests stay empty.
  val sig = sigs?.firstOrNull()
  val md5 = sig?.let { digest(it, "MD5") }.orEmpty()
  val sha1 = sig?.let { digest(it, "SHA-1") }.orEmpty()
  val versionName = info?.versionName.orEmpty()
  // Uppercase hex pairs joined by colons, so "ab12" becomes "AB:12".
  val md5Pretty = md5.chunked(2).joinToString(":").uppercase()
  val sha1Pretty = sha1.chunked(2).joinToString(":").uppercase()
  // signatureSha1 receives the colon-separated uppercase form, not the plain hex.
  return AppSignatureInfo(
    packageName = pkg,
    versionName = versionName,
    signatureMd5 = md5,
    signatureMd5Pretty = md5Pretty,
    signatureSha1 = sha1Pretty
  )
}

private fun digest(signature: Signature, algorithm: String): String {
  return runCatching {
    val md = MessageDigest.getInstance(algorithm)
    md.update(signature.toByteArray())
    md.digest().joinToString("") { "%02x".format(it) }
  }.getOrDefault("")
}
