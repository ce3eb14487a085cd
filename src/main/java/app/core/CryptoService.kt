package app.core

import android.content.Context
import br.com.elnoza.bsccorekit.BSCCryptoImpl

/**
 * Keystore crypto for the token list: encryptData seals data under the key and decryptData opens
 * what encryptData sealed.
 */
class CryptoService(private val impl: BSCCryptoImpl) {

    /** The identifier of the keystore key under the alias, made on first use. */
    fun readKey(alias: String, context: Context): ByteArray = impl.keyAlias(alias, context)

    fun encryptData(data: ByteArray, key: ByteArray, context: Context): ByteArray = impl.encrypt(data, key, context)

    fun decryptData(data: ByteArray, key: ByteArray, context: Context): ByteArray = impl.decrypt(data, key, context)
}
