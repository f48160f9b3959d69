/*
 * Stores a username/password pair and one separate secret string in a private preferences file.
 * Each value is encrypted with AES/GCM under a single 256-bit key kept in the Android Keystore.
 * Every public call goes through secretKey, which creates that key on first use and reuses it
 * afterwards. encrypt returns Base64 ciphertext plus the random IV the cipher chose, and the two
 * are saved side by side under paired keys. Any missing value, Keystore failure or failed tag
 * check ends as null or false rather than an exception.
 */
package com.landelor.qqbot.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * 账号密码加密存储（Android Keystore AES/GCM）。
 */
object SecureCredentials {
    private const val PREF = "qqbot_credentials"
    private const val KEY_U = "u"
    private const val KEY_P = "p"
    private const val KEY_IV_U = "iv_u"
    private const val KEY_IV_P = "iv_p"
    /**
     * The pending secret has its own ciphertext/IV pair, so it can be cleared without touching the
     * login pair.
     */
    private const val KEY_QQ = "qq_pending"
    private const val KEY_IV_QQ = "iv_qq_pending"
    private const val ALIAS = "qqbot_credential_aes"
    private const val PROVIDER = "AndroidKeyStore"

    /**
     * Returns the key already under ALIAS or generates a new one. Generating through the
     * AndroidKeyStore provider stores the key there, so later calls find it. Any failure gives
     * null, which callers turn into false or null.
     */
    private fun secretKey(): SecretKey? = try {
        val ks = KeyStore.getInstance(PROVIDER).apply { load(null) }
        (ks.getKey(ALIAS, null) as? SecretKey) ?: run {
            val spec = KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER).apply { init(spec) }.generateKey()
        }
    } catch (_: Throwable) {
        null
    }

    private fun encrypt(plain: String): Pair<String, String>? {
        val key = secretKey() ?: return null
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the provider picks a fresh random one for each encryption. It
            // must be read from cipher.iv afterwards and stored, because decryption cannot work
            // without it.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
            val b64 = Base64.encodeToString(ct, Base64.DEFAULT)
            val ivB64 = Base64.encodeToString(cipher.iv, Base64.DEFAULT)
            b64 to ivB64
        } catch (_: Throwable) {
            null
        }
    }

    private fun decrypt(cipherText: String, iv: String): String? {
        // Catches values that were never saved, since the loaders pass an empty string as the
        // default.
        if (cipherText.isBlank() || iv.isBlank()) return null
        val key = secretKey() ?: return null
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag length must match the one used when encrypting. A wrong key, a wrong
            // IV or altered ciphertext makes doFinal throw, which returns null.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, Base64.decode(iv, Base64.DEFAULT)))
            val plain = cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT))
            String(plain, Charsets.UTF_8)
        } catch (_: Throwable) {
            null
        }
    }

    private fun pref(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun save(context: Context, user: String, pass: String): Boolean {
        if (user.isBlank() || pass.isBlank()) return false
        val u = encrypt(user) ?: return false
        // If the password fails to encrypt after the username succeeded, nothing is written, so
        // the stored halves always come from the same save.
        val p = encrypt(pass) ?: return false
        pref(context).edit()
            .putString(KEY_U, u.first)
            .putString(KEY_IV_U, u.second)
            .putString(KEY_P, p.first)
            .putString(KEY_IV_P, p.second)
            .apply()
        return true
    }

    fun load(context: Context): Pair<String, String>? {
        val sp = pref(context)
        // If either half fails to decrypt, nothing is returned, so callers never get a username
        // without its password.
        val u = decrypt(sp.getString(KEY_U, "").orEmpty(), sp.getString(KEY_IV_U, "").orEmpty()) ?: return null
        val p = decrypt(sp.getString(KEY_P, "").orEmpty(), sp.getString(KEY_IV_P, "").orEmpty()) ?: return null
        return if (u.isNotBlank() && p.isNotBlank()) u to p else null
    }

    fun saveSecret(context: Context, plain: String): Boolean {
        if (plain.isBlank()) return false
        val enc = encrypt(plain) ?: return false
        pref(context).edit()
            .putString(KEY_QQ, enc.first)
            .putString(KEY_IV_QQ, enc.second)
            .apply()
        return true
    }

    fun loadSecret(context: Context): String? {
        val c = pref(context).getString(KEY_QQ, "").orEmpty()
        val iv = pref(context).getString(KEY_IV_QQ, "").orEmpty()
        return decrypt(c, iv)
    }

    fun clearSecret(context: Context) {
        pref(context).edit().remove(KEY_QQ).remove(KEY_IV_QQ).apply()
    }

    /**
     * Removes every entry in the file, including the pending secret. The Keystore key stays in
     * place for later saves to reuse.
     */
    fun clear(context: Context) {
        pref(context).edit().clear().apply()
    }
}
