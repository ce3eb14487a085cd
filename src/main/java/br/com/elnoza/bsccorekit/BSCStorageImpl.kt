package br.com.elnoza.bsccorekit

import android.content.Context
import java.io.File

/**
 * Byte blobs as files in the app's private storage.
 */
class BSCStorageImpl {

    fun write(name: String, data: ByteArray, context: Context): Boolean =
        runCatching { File(context.filesDir, name).writeBytes(data) }.isSuccess

    fun read(name: String, context: Context): ByteArray? =
        File(context.filesDir, name).takeIf { it.exists() }?.readBytes()
}
