/*
 * Builds a TLS 1.2 SSLContext from two JKS files on disk, one holding local key material and one
 * holding trusted certificates. createSSLContext loads both through loadKeystore, turns them into
 * key and trust managers using the same factory algorithm, and seeds the context with a new
 * SecureRandom. The paths, passwords and algorithm are mutable shared properties, so they must be
 * changed before createSSLContext runs for the changes to apply.
 */
package com.valmeza.tetris.utils

import java.io.BufferedInputStream
import java.io.FileInputStream
import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory

object SSLUtils {
    var KEYSTORE_PATH = "/opt/keystore/nats.io/keystore.jks"
    var TRUSTSTORE_PATH = "/opt/keystore/nats.io/truststore.jks"
    var STORE_PASSWORD = "password"
    var KEY_PASSWORD = "password"
    var ALGORITHM = "SunX509"

    /**
     * Reads the file as a JKS store unlocked with STORE_PASSWORD, and use closes the stream even
     * when load throws. A missing file or a wrong password raises an exception to the caller.
     */
    @Throws(Exception::class)
    fun loadKeystore(path: String): KeyStore {
        val keyStore = KeyStore.getInstance("JKS")
        val `in` =
            BufferedInputStream(FileInputStream(path))

        `in`.use {
            keyStore.load(it, STORE_PASSWORD.toCharArray())
        }

        return keyStore
    }

    @Throws(Exception::class)
    fun createTestKeyManagers(): Array<KeyManager> {
        val pass = KEY_PASSWORD

        val ks = loadKeystore(KEYSTORE_PATH)

        val fact = KeyManagerFactory.getInstance(ALGORITHM)
        // KEY_PASSWORD unlocks the private key entries, which is separate from the store password
        // that opened the file.
        fact.init(ks, pass.toCharArray())

        return fact.keyManagers
    }

    @Throws(Exception::class)
    fun createTestTrustManagers(): Array<TrustManager> {
        val ks: KeyStore = loadKeystore(TRUSTSTORE_PATH)

        val fact = TrustManagerFactory.getInstance(ALGORITHM)
        // The certificates in this store become the trust anchors used to verify peers.
        fact.init(ks)

        return fact.trustManagers
    }

    @Throws(Exception::class)
    fun createSSLContext(): SSLContext {
        val ctx = SSLContext.getInstance("TLSv1.2")

        val keyManagers = createTestKeyManagers()
        val trustManagers = createTestTrustManagers()
        val secureRandom: SecureRandom? = SecureRandom()

        ctx.init(keyManagers, trustManagers, secureRandom)

        return ctx
    }
}
