package com.landelor.qqbot.ui.components

/**
 * Biometric availability result surfaced in UI with a label and a short hint.
 *
 * @property usable whether a verification method is available
 * @property label short status text, for example 可用 / 未录入 / 不可用
 * @property hint explanation text, including the system version
 */
data class BiometricStatus(val usable: Boolean, val label: String, val hint: String)
