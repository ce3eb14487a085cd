/*
 * Holds one OTP token's key, serial number, algorithm and lock state. It is serializable and its
 * equality is based on content.
 */
package app.token

import com.google.gson.Gson
import java.io.Serializable

class AuthToken(val alias: String?, val key: ByteArray, val serialNumber: String, val algorithm: String?, val isPasswordProtected: Boolean, var isLocked: Boolean = true, var timeOffset: Long = 0) : Serializable {

    /**
     * Equality ignores isLocked and timeOffset, so a token still matches its stored copy after
     * locking or resyncing. Key bytes are compared by content rather than by reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AuthToken
        if (alias != other.alias) return false
        if (!key.contentEquals(other.key)) return false
        if (algorithm != other.algorithm) return false
        if (serialNumber != other.serialNumber) return false
        if (isPasswordProtected != other.isPasswordProtected) return false

        return true
    }

    /**
     * Uses the same fields as equals, and a null alias or algorithm hashes to 0 through Kotlin's
     * nullable hashCode.
     */
    override fun hashCode(): Int {
        var result = alias.hashCode()
        result = 31 * result + key.contentHashCode()
        result = 31 * result + algorithm.hashCode()
        result = 31 * result + serialNumber.hashCode()
        result = 31 * result + isPasswordProtected.hashCode()
        return result
    }

    override fun toString(): String {
        return Gson().toJsonTree(this).toString()
    }
}
