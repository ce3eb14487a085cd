package br.com.elnoza.bsccorekit

/**
 * The HMAC of the one-time passwords, by algorithm name (MD5 and SHA-1 refused).
 */
class BSCTOTPImpl {

    fun hmac(algorithm: String?, key: ByteArray, message: ByteArray): ByteArray = app.crypto2.hmac(algorithm, key, message)
}
