package app.core

import android.content.Context
import br.com.elnoza.bsccorekit.BSCStorageImpl

/**
 * Named byte blobs kept by the storage implementation.
 */
class TokenStorage(private val impl: BSCStorageImpl) {

    fun saveBytes(data: ByteArray, name: String, context: Context): Boolean = impl.write(name, data, context)

    fun readBytes(name: String, context: Context): ByteArray? = impl.read(name, context)
}
