/*
 * Maps a loosely written algorithm name to a JCA HMAC name and computes a one-shot HMAC of the
 * input with a raw key, resolving the name once for the Mac and again for the key spec.
 */
package app.crypto2

import app.errors.CryptoErrors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

fun hmacAlgorithm(algorithmName: String?): String {

    return if (algorithmName.isNullOrEmpty()) {
        "HmacSHA256"
    } else {
        // The name is lowercased and stripped of non-alphanumerics, so "SHA-384" becomes "sha384"
        // and maps to HmacSHA384. MD5 and SHA-1 names throw, and unknown names fall back to
        // HmacSHA256.
        when (algorithmName.lowercase().filter { it.isLetterOrDigit() }) {
            "md5", "sha1" -> throw Exception(CryptoErrors.getErrorText(8))
            "sha256", "hmacsha256" -> "HmacSHA256"
            "sha384", "hmacsha384" -> "HmacSHA384"
            "sha512", "hmacsha512" -> "HmacSHA512"
            "hmacmd5", "hmacsha1" -> throw Exception(CryptoErrors.getErrorText(8))
            else -> "HmacSHA256"
        }
    }
}

fun hmac(algorithmName: String?, key: ByteArray,
         input: ByteArray): ByteArray {

    val mac = Mac.getInstance(hmacAlgorithm(algorithmName))
    val secretKey = SecretKeySpec(key, hmacAlgorithm(algorithmName))
    mac.init(secretKey)
    mac.update(input)
    return mac.doFinal()
}
