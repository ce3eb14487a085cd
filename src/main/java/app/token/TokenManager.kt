/*
 * Keeps one in-memory list of AuthTokens and persists it as Gson JSON, encrypted under a global
 * key, reloading it from storage when the list is empty. Tokens are created with a key that is
 * optionally PIN-encrypted. Unlocking puts the usable key into cachedKeys by serial number, and
 * only then can a token generate an OTP or be resynced. unlockToken, removeToken and resyncToken
 * validate membership against the in-memory list, so loadTokens or createToken must have filled it
 * first.
 */
package app.token

import android.content.Context
import app.core.CryptoService
import app.core.TokenStorage
import app.core.TotpGenerator
import app.time.DateUtils
import app.validation.TokenValidator
import br.com.elnoza.bsccorekit.BSCCryptoImpl
import br.com.elnoza.bsccorekit.BSCStorageImpl
import br.com.elnoza.bsccorekit.BSCTOTPImpl
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.Calendar
import otp.error.OtpErrorCode

internal object TokenManager
{
    private const val GLOBAL_KEY_TAG = "globalTag"
    private const val TOKENS_DATA_KEY = "tokens"
    private const val DIGITS_DEFAULT = 6

    private class TokenListType : TypeToken<ArrayList<AuthToken>>()
    private val storage = TokenStorage(BSCStorageImpl())
    private val crypto = CryptoService(BSCCryptoImpl())
    private val totp: TotpGenerator = TotpGenerator(BSCTOTPImpl(), 30, 0)

    // The unlocked keys, by serial number.
    private val cachedKeys = mutableMapOf<String, ByteArray>()

    // Doubles as the loadTokens cache, and an empty list counts as not yet loaded.
    private var tokens = mutableListOf<AuthToken>()

    private fun saveTokens(list: List<AuthToken>, context: Context): Boolean{
        /**
         * Saving marks every listed token locked in memory as well, while cachedKeys keeps their
         * keys. A caller that wants a token to stay usable must clear the flag afterward, as
         * resyncToken does.
         */
        list.forEach {
            it.isLocked = true
        }
        val jsonTokens = Gson().toJsonTree(list).toString()
        val jsonBytes = jsonTokens.toByteArray()
        // The stored bytes come from crypto.encryptData with the global key, and loadTokens
        // reverses them with crypto.decryptData.
        return storage.saveBytes(
            crypto.encryptData(
                jsonBytes,
                crypto.readKey(GLOBAL_KEY_TAG, context),
                context
            ), TOKENS_DATA_KEY, context)
    }

    private fun encryptWithPin(
        key: ByteArray,
        pin: String?,
        serialNumber: String,
        context: Context): ByteArray
    {
        // Falls back to the plain key when no PIN is given or the result is null
        return pin?.let {
            val keyTag = serialNumber + pin
            val pinKey = crypto.readKey(keyTag, context)
            crypto.encryptData(key, pinKey, context)
        } ?: key
    }

    fun createToken(
        alias: String?,
        key: ByteArray,
        serialNumber: String,
        algorithm: String?,
        pin: String?,
        timeOffset: Long,
        context: Context): AuthToken
    {
        // Reloads first so the duplicate check sees persisted tokens. The cast works because both
        // Gson's ArrayList and the initial mutableListOf are mutable.
        tokens = loadTokens(context) as MutableList<AuthToken>
        with(TokenValidator) {
            isTokenAlreadyAdded(tokens, serialNumber)
            isKeyValid(key)
        }
        val protectedKey = encryptWithPin(key, pin, serialNumber, context)
        // A non-null PIN marks the token password-protected, and the new token starts locked by
        // default.
        val token = AuthToken(alias, protectedKey, serialNumber, algorithm, pin != null, timeOffset = timeOffset)
        tokens.add(token)
        saveTokens(tokens, context)
        return token
    }

    fun lockToken(token: AuthToken): AuthToken
    {
        token.isLocked = true
        cachedKeys.remove(token.serialNumber)
        return token
    }

    fun unlockToken(token: AuthToken, pin: String? = null, context: Context): AuthToken
    {
        with(TokenValidator) {
            isTokenAlreadyAdded(tokens, token)
            isTokenLocked(token)
        }
        // Any decryption failure, including a wrong PIN, is reported as the IncorrectPassword
        // error code.
        val unprotectedKey = when(token.isPasswordProtected) {
            true -> {
                try {
                    crypto.decryptData(token.key, (token.serialNumber + pin).toByteArray(), context)
                } catch (e: Exception) {
                    throw Exception(OtpErrorCode.IncorrectPassword.toString())
                }
            }
            false -> token.key
        }

        cachedKeys[token.serialNumber] = unprotectedKey
        token.isLocked = false
        return token
    }

    // Needs an unlocked key in cachedKeys. The caller's offset is subtracted from the stored
    // timeOffset, so a timeOffset of 10 and an offset of 3 pass 7.
    fun generateOtp(token: AuthToken, digits: Int = DIGITS_DEFAULT, offset: Int = 0): String{
        with(TokenValidator) {
            isTokenLocked(token, cachedKeys[token.serialNumber])
            isDigitsValid(digits)
        }
        // The key is non-null here, since the validator rejects a missing key.
        return totp.generateOtp(Calendar.getInstance().time, token.timeOffset - offset, cachedKeys[token.serialNumber]!!, token.algorithm, digits)
    }

    fun removeToken(token: AuthToken, context: Context): Boolean{
        TokenValidator.isTokenAlreadyAdded(tokens, token)
        // remove matches by AuthToken.equals, so a separate instance with the same fields removes
        // the stored entry.
        tokens.remove(token)
        return saveTokens(tokens, context)
    }

    fun resyncToken(token: AuthToken, timeOffset: Long, context: Context): AuthToken
    {
        with(TokenValidator) {
            isTokenAlreadyAdded(tokens, token)
            isTokenLocked(token, cachedKeys[token.serialNumber])
        }
        // timeOffset is the server's time, and what is stored is its difference from local now: a
        // server time of 1000 and a local time of 990 store 10.
        val fromAuthServerTime = timeOffset - DateUtils.toTimestamp(Calendar.getInstance().time)
        tokens.find { it.serialNumber == token.serialNumber }?.let {
            it.timeOffset = fromAuthServerTime
        }
        saveTokens(tokens, context)
        token.timeOffset = fromAuthServerTime
        // saveTokens locked every listed token, so the argument is marked unlocked again.
        token.isLocked = false
        return token
    }

    fun loadTokens(context: Context): List<AuthToken>
    {
        // Returns the cached list when it has entries, so an empty list always rereads storage.
        if (tokens.isNotEmpty()) {
            return tokens
        }
        val globalKey = crypto.readKey(GLOBAL_KEY_TAG, context)
        val data = storage.readBytes(TOKENS_DATA_KEY, context)

        // With nothing stored, tokens stays as it was and is returned.
        data?.also{
            val tokensStr = String(crypto.decryptData(it, globalKey, context))
            val listType: Type = TokenListType().type
            tokens = Gson().fromJson(tokensStr, listType)
        }
        return tokens
    }

}
