/*
 * Each check throws IllegalArgumentException whose message names the argument, such as "alias is
 * empty", when the string or byte array has no elements, and otherwise returns normally.
 */
package checks

/**
 * Refuses empty input to the keystore crypto.
 */
object ArgChecks {

    private fun refuseEmpty(empty: Boolean, what: String) {
        if (empty) throw IllegalArgumentException("$what is empty")
    }

    fun checkAlias(alias: String) = refuseEmpty(alias.isEmpty(), "alias")

    fun checkSecret(secret: ByteArray) = refuseEmpty(secret.isEmpty(), "secret")

    fun checkCipherData(data: ByteArray) = refuseEmpty(data.isEmpty(), "cipher data")

    fun checkPlainData(data: ByteArray) = refuseEmpty(data.isEmpty(), "plain data")
}
