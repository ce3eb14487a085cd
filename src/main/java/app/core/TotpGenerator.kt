package app.core

import app.time.DateUtils
import br.com.elnoza.bsccorekit.BSCTOTPImpl
import java.nio.ByteBuffer
import java.util.Date

/**
 * Time-based one-time passwords (RFC 6238): HOTP (RFC 4226) over the count of timeStep-second
 * steps since startTime.
 */
class TotpGenerator(private val impl: BSCTOTPImpl, private val timeStep: Long, private val startTime: Long) {

    /** offset is added to the date's time in seconds, e.g. a server's clock minus this one's. */
    fun generateOtp(date: Date, offset: Long, key: ByteArray, algorithm: String?, digits: Int): String {
        val counter = (DateUtils.toTimestamp(date) + offset - startTime) / timeStep
        val hash = impl.hmac(algorithm, key, ByteBuffer.allocate(8).putLong(counter).array())
        val at = hash[hash.size - 1].toInt() and 0x0f
        val binary = ((hash[at].toInt() and 0x7f) shl 24) or ((hash[at + 1].toInt() and 0xff) shl 16) or
                ((hash[at + 2].toInt() and 0xff) shl 8) or (hash[at + 3].toInt() and 0xff)
        var modulus = 1
        repeat(digits) { modulus *= 10 }
        return (binary % modulus).toString().padStart(digits, '0')
    }
}
