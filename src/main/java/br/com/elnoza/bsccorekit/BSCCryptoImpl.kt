/*
 * Forwards each call unchanged to the matching app.crypto2 function, passing the same data, secret
 * and context.
 */
package br.com.elnoza.bsccorekit

import android.content.Context

/**
 * AES-GCM under AndroidKeyStore keys, one per alias.
 */
class BSCCryptoImpl {

    fun keyAlias(alias: String, context: Context): ByteArray = app.crypto2.ensureKeyAlias(alias, context)

    fun encrypt(data: ByteArray, secret: ByteArray, context: Context): ByteArray = app.crypto2.encrypt(data, secret, context)

    fun decrypt(data: ByteArray, secret: ByteArray, context: Context): ByteArray = app.crypto2.decrypt(data, secret, context)
}
