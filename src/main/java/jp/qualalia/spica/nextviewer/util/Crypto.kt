/*
 * Signs API requests and protects a login token. signRequest builds an HMAC-SHA1 key from a native
 * key and the user token, then returns the hex MAC of the path and date. encryptToken creates an
 * RSA key pair under the "loginKey" alias in the Android Keystore and returns the PKCS#1-encrypted
 * token as hex. decryptToken reads that alias's private key to reverse it, so it can only succeed
 * after encryptToken has run. Both token methods log any Throwable and return null instead of
 * throwing.
 */
package jp.qualalia.spica.nextviewer.util

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import helpers.hexStringToByteArray
import helpers.toHexString
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

object Crypto {

    /**
     * Runs on the object's first use, so the native methods are bound before any call.
     */
    init {
        System.loadLibrary("nv-key-jni")
    }

    /**
     * A null result makes signRequest return null instead of signing.
     */
    external fun apiSignatureKey(): ByteArray?

    external fun userTokenKey(): ByteArray

    fun signRequest(path: String, date: String, userToken: String): String? {
        val signatureKeyBase = apiSignatureKey() ?: return null
        val userKey = userToken.toByteArray(Charsets.UTF_8)
        // HMAC key: native key followed by the user token, cut to its first 64 bytes
        val key = (signatureKeyBase + userKey).sliceArray(0..63)

        // The slice above needs at least 64 combined bytes or it throws; a 32-byte native key plus
        // a 40-byte token gives 72 bytes, and the token's last 8 are dropped.
        val keySpec = SecretKeySpec(key, "HmacSHA1")
        val sha1mac = Mac.getInstance("HmacSHA1")
        sha1mac.init(keySpec)
        // Path "/a" and date "d" are signed as "/a-d".
        val inputData = "$path-$date".toByteArray(Charsets.UTF_8)
        val hashedToken = sha1mac.doFinal(inputData)
        return hashedToken.toHexString()
    }

    fun decryptToken(encryptedToken: String): String? = try {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        // The Android keystore must be loaded, with no stream, before its entries can be read.
        keyStore.load(null)
        // A missing alias or an entry of another kind returns null without logging.
        val privateKeyEntry = (keyStore.getEntry("loginKey", null) as? KeyStore.PrivateKeyEntry) ?: return null
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.privateKey)
        // The input must be the hex that encryptToken produced; bad hex or a ciphertext from
        // another key pair throws and is caught below.
        val decrypted = cipher.doFinal(encryptedToken.hexStringToByteArray())
        String(decrypted, Charsets.UTF_8)
    } catch (e: Throwable) {
        Log.e("decryption error", Log.getStackTraceString(e))
        null
    }

    fun encryptToken(context: Context, token: String): String? {
        return try {
            val certKeyAlgorithm = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
            @Suppress("DEPRECATION")
            certKeyAlgorithm.initialize(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyGenParameterSpec.Builder(
                        "loginKey",
                        KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT
                ).apply {
                    setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                }.build()
            } else {
                val startDate = Calendar.getInstance()
                val endDate = Calendar.getInstance()
                endDate.add(Calendar.YEAR, 100)
                KeyPairGeneratorSpec.Builder(context)
                        .setAlias("loginKey")
                        .setSubject(X500Principal(String.format("CN=%s", "loginKey")))
                        .setSerialNumber(BigInteger.valueOf(1000000))
                        .setStartDate(startDate.time)
                        .setEndDate(endDate.time)
                        .build()
            })
            // Each call generates a new pair under the same alias.
            val keyPair = certKeyAlgorithm.generateKeyPair()
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, keyPair.public)
            val encrypted = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
            encrypted.toHexString()
        } catch (e: Throwable) {
            Log.e("encryption error", Log.getStackTraceString(e))
            null
        }
    }
}
