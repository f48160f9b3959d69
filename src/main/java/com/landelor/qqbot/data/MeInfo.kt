/*
 * Holds a user profile with a default for every field; two getters derive the name and avatar to
 * show.
 */
package com.landelor.qqbot.data

data class MeInfo(
    val user: String = "",
    val name: String = "",
    val nick: String = "",
    val role: String = "user",
    val isAdmin: Boolean = false,
    val email: String = "",
    val emailVerified: Boolean = false,
    val avatar: String = "",
    val gender: String = "secret",
    val qqAvatar: String = "",
    val qqNickname: String = "",
    val qqBound: Boolean = false,
    val inviteCode: String = "",
    val inviteCount: Int = 0,
    val expireText: String = "",
    val gameAccount: String = "",
    val gameSignActive: Boolean = false,
    val gameSignExpireText: String = "",
    val gameBindGlobal: Boolean = false
) {
    /**
     * Falls back from nick to name to user, skipping blank ones; nick " " with name "Ann" gives
     * "Ann".
     */
    val displayName: String
        get() = nick.ifBlank { name.ifBlank { user } }

    /**
     * Takes qqAvatar before avatar, rejecting blanks and the text "null"; empty if neither passes.
     */
    val bestAvatar: String
        get() = listOf(qqAvatar, avatar)
            .firstOrNull { it.isNotBlank() && it != "null" }
            .orEmpty()
}
