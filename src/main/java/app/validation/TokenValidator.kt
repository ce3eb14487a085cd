/*
 * Each check returns normally when the rule holds and otherwise throws, ending the caller's
 * operation.
 */
package app.validation

import app.token.AuthToken
import otp.error.OtpErrorCode

/**
 * The token checks of TokenManager; each throws Exception with the OtpErrorCode text.
 */
object TokenValidator {

    private fun fail(code: OtpErrorCode): Nothing = throw Exception(code.toString())

    fun isTokenAlreadyAdded(tokens: List<AuthToken>, serialNumber: String) {
        // Fails with TokenExists when any stored token already has this serial number.
        if (tokens.any { it.serialNumber == serialNumber }) fail(OtpErrorCode.TokenExists)
    }

    fun isTokenAlreadyAdded(tokens: List<AuthToken>, token: AuthToken) {
        // This overload does the opposite check: it fails with TokenNotFound when the list does
        // not contain the token.
        if (!tokens.contains(token)) fail(OtpErrorCode.TokenNotFound)
    }

    fun isKeyValid(key: ByteArray) {
        if (key.isEmpty()) fail(OtpErrorCode.EmptyInput)
    }

    fun isTokenLocked(token: AuthToken) {
        // Passes only for a locked token; an unlocked one fails with TokenAlreadyUnlocked.
        if (!token.isLocked) fail(OtpErrorCode.TokenAlreadyUnlocked)
    }

    fun isTokenLocked(token: AuthToken, key: ByteArray?) {
        // Passes only when the token is unlocked and a key is present.
        if (token.isLocked || key == null) fail(OtpErrorCode.TokenLocked)
    }

    fun isDigitsValid(digits: Int) {
        // The range is inclusive: 6, 7 and 8 pass, while 5 and 9 fail.
        if (digits !in 6..8) fail(OtpErrorCode.InvalidNumberOfDigits)
    }
}
