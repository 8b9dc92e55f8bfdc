/*
 * Stand-in for the device's "AndroidKeyStore", the hardware key store that MasterKey and
 * EncryptedSharedPreferences use and that Robolectric does not have. It keeps AES keys in memory,
 * for this process only. The host side (HostStart and the tests) installs it before the app starts;
 * the app's own code never does.
 */
package com.taltevel.display.stubs

import android.security.keystore.KeyGenParameterSpec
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
 * Registers a provider whose AES key generator writes each new key into one shared map under its
 * spec's alias, and whose key store reads, deletes and lists entries from that same map.
 */
object AndroidKeyStoreStub {
    private const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, SecretKey>()

    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(StubProvider())
    }

    private class StubProvider : Provider(NAME, "1.0", "In-memory stand-in for AndroidKeyStore") {
        init {
            putService(object : Service(this, "KeyStore", NAME, MemoryKeyStore::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = MemoryKeyStore()
            })
            putService(object : Service(this, "KeyGenerator", "AES", AesKeyGenerator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = AesKeyGenerator()
            })
        }
    }

    /** Generates the key that KeyGenParameterSpec names and stores it under its alias. */
    private class AesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) {
            throw UnsupportedOperationException("AndroidKeyStore keys need a KeyGenParameterSpec")
        }

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            if (random != null) this.random = random
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenerator not initialised" }
            val size = if (spec.keySize > 0) spec.keySize else 256
            // Unlike real AndroidKeyStore keys, this plain key exposes its bytes through
            // getEncoded, and the spec's allowed purposes, block modes and paddings are never
            // enforced.
            val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
            keys[spec.keystoreAlias] = key
            return key
        }
    }

    /** Secret-key entries only, read from the shared map. */
    private class MemoryKeyStore : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * The date is the time of this call, not when the key was made, unlike the real store.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }
}
