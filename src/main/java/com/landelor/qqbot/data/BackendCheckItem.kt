/*
 * One backend check result; level "ok" or "warn" sets isOk or isWarn.
 */
package com.landelor.qqbot.data

data class BackendCheckItem(
  val key: String = "",
  val title: String = "",
  val level: String = "",
  val detail: String = "",
  val fix: String = "",
  val act: String = ""
) {
  val isOk get() = level == "ok"
  val isWarn get() = level == "warn"
}
