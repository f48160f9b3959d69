// 测试与演示用的替身：Robolectric 里没有 Android Keystore，这里给一个同名的 JCA 提供者（内存里的 AES 密钥）。
package com.landelor.qqbot.stub

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * "AndroidKeyStore" 提供者：KeyStore（按别名取密钥）与 AES KeyGenerator（按 KeyGenParameterSpec 的别名与
 * 长度生成并存入）。密钥是普通 AES 密钥，加解密由 JDK 自带的 AES/GCM 完成。
 */
class FakeAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", KeySpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = KeySpi()
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesGen::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesGen()
        })
    }

    class KeySpi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        /**
         * This returns the current time on every call, whereas Android Keystore returns the time
         * the key was created.
         */
        override fun engineGetCreationDate(alias: String?): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        /**
         * This does nothing here, whereas Android Keystore throws UnsupportedOperationException
         * when asked to store itself to a stream.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class AesGen : KeyGeneratorSpi() {
        private var alias = ""
        /**
         * Without a size in the spec, keys here are 256 bits, whereas Android Keystore's AES
         * generator defaults to 128.
         */
        private var bits = 256
        private var random = SecureRandom()
        override fun engineInit(random: SecureRandom?) { random?.let { this.random = it } }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // 按方法名读 KeyGenParameterSpec：各测试的 Robolectric 沙箱各有一份 android 类，提供者只注册一次
            val spec = params ?: throw IllegalArgumentException("需要 KeyGenParameterSpec")
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            (spec.javaClass.getMethod("getKeySize").invoke(spec) as Int).let { if (it > 0) bits = it }
            engineInit(random)
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize; engineInit(random) }
        override fun engineGenerateKey(): SecretKey {
            // The key bytes here can be read back through getEncoded, whereas Android Keystore
            // keys return null there.
            val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
            if (alias.isNotBlank()) keys[alias] = key
            return key
        }
    }

    companion object {
        private val keys = ConcurrentHashMap<String, SecretKey>()

        /** 注册提供者（已注册则跳过）；测试在启动 App 前调用。 */
        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(FakeAndroidKeyStore())
        }
    }
}
