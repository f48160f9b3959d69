/*
 * Holds a user entry with its flags and a label for display.
 */
package com.landelor.qqbot.data

data class ViewAsUser(
    val id: String = "",
    val user: String = "",
    val name: String = "",
    val role: String = "",
    val enabled: Boolean = false,
    /** 是否走加速通道 */
    val proxy: Boolean = false,
) {
    /**
     * A name of only whitespace counts as blank, so the user value is shown instead.
     */
    val displayName: String
        get() = if (name.isBlank()) user else name
}
