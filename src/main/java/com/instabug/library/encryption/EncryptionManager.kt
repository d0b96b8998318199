/*
 * Encrypts text with AES in CBC mode under one fixed key, and puts a fresh random IV in front of
 * the cipher text so the result can be decrypted on its own.
 */
package com.instabug.library.encryption

import android.util.Base64
import com.instabug.library.util.InstabugSDKLogger
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object EncryptionManager {
    internal const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    internal const val IV_SIZE = 16
    internal val staticKey = SecretKeySpec("disk-logs-key-16".toByteArray(Charsets.UTF_8), "AES")

    /** Base64 of a random IV followed by the AES cipher text of [text], or null on failure. */
    @JvmStatic
    fun encryptWithStaticKey(text: String): String? = runCatching {
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, staticKey, IvParameterSpec(iv))
        // Example: 5 bytes of text pad to 16 bytes of cipher text, which makes 32 bytes with the
        // IV and 44 Base64 characters.
        Base64.encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }.onFailure {
        InstabugSDKLogger.e("IBG-Core", "Couldn't encrypt with the static key", it)
    }.getOrNull()
}
