/*
 * Encrypts and decrypts byte arrays with AES-GCM under a key held in the Android Keystore, where
 * the "secret" is the key alias as UTF-8 bytes. ensureKeyAlias has to run first to create the key,
 * and its return value is the secret that encrypt and decrypt expect. encrypt lets the cipher
 * choose the IV and passes it with the ciphertext to CipherPacker. decrypt reads a 12-byte IV
 * prefix followed by ciphertext and tag. Exceptions raised inside their try blocks are replaced by
 * a generic exception carrying a CryptoErrors text.
 */
package app.crypto2

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.errors.CryptoErrors
import checks.ArgChecks
import java.nio.ByteBuffer
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import packer.CipherPacker

fun ensureKeyAlias(alias: String, context: Context): ByteArray {

    // check alias
    ArgChecks.checkAlias(alias)

    // create KeyStore
    val keyStore = KeyStore.getInstance("AndroidKeyStore")
    // Loading with null initialises the Android Keystore without an input stream, which is
    // required before aliases or entries can be read.
    keyStore.load(null)

    // check if KeyStore already contains the key alias
    val enumeration = keyStore.aliases()
    // An alias that is already present reuses the existing key instead of generating a new one, so
    // repeated calls return the same bytes and keep old ciphertext decryptable.
    while (enumeration.hasMoreElements()) {
        if (enumeration.nextElement() == alias)
            return alias.toByteArray(charset = Charsets.UTF_8)
    }

    // generate key
    val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")

    // define key properties with KeyGenParameterSpec.Builder()
    val keyGenParameterSpec = KeyGenParameterSpec.Builder(alias,
            KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT
     ).setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(
            KeyProperties.ENCRYPTION_PADDING_NONE).build()

    // initialize
    keyGenerator.init(keyGenParameterSpec)

    // generate

    keyGenerator.generateKey()

    // return alias as identifier
    return alias.toByteArray(charset = Charsets.UTF_8)
}

fun decrypt(cipherData: ByteArray, secret: ByteArray, context: Context) : ByteArray {

    ArgChecks.checkSecret(secret)

    try {
        ArgChecks.checkCipherData(cipherData)

        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)

        val byteBuffer = ByteBuffer.wrap(cipherData)
        // The first 12 bytes are taken as the IV and everything after them, including the GCM tag,
        // is the ciphertext. Input shorter than 12 bytes underflows and lands in the catch.
        val iv = ByteArray(12)
        byteBuffer.get(iv)
        val cipherText = ByteArray(byteBuffer.remaining())
        byteBuffer.get(cipherText)

        // A missing alias or a non-secret-key entry makes this cast throw, which surfaces as the
        // decrypt error below.
        val secretKeyEntry = keyStore.getEntry(String(secret, charset = Charsets.UTF_8), null) as KeyStore.SecretKeyEntry
        val secretKey = secretKeyEntry.secretKey
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag length means doFinal verifies the tag and throws on any altered byte.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, iv))

        return cipher.doFinal(cipherText)
    }
    catch (e: Exception) {
        e.printStackTrace()
        // The original exception is only printed, not chained, so callers see just the error text.
        throw Exception(CryptoErrors.getErrorText(5))
    }
}

fun encrypt(plainData: ByteArray, secret: ByteArray, context: Context): ByteArray {

    ArgChecks.checkPlainData(plainData)
    ArgChecks.checkSecret(secret)

    try {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val secretKeyEntry = keyStore.getEntry(String(secret, charset = Charsets.UTF_8),null) as KeyStore.SecretKeyEntry
        val secretKey = secretKeyEntry.secretKey
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, so the provider generates one. It is read from the cipher afterwards
        // because decryption needs it.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)

        val cipherText = cipher.doFinal(plainData)
        val iv = cipher.iv

        return CipherPacker.pack(iv, arrayOf(cipherText))
    }
    catch (e: Exception) {
        e.printStackTrace()
        throw Exception(CryptoErrors.getErrorText(4))
    }
}
