/*
 * Maps crypto error codes to display text; an unknown code such as 7 gives "7 - Crypto error."
 */
package app.errors

object CryptoErrors {

    fun getErrorText(code: Int): String = when (code) {
        4 -> "$code - Encryption failed."
        5 -> "$code - Decryption failed."
        8 -> "$code - Weak HMAC hash algorithm."
        else -> "$code - Crypto error."
    }
}
