/*
 * Enumerates OTP token failure cases. Each constant pairs a numeric code from 14000 upward with a
 * fixed human-readable message. toString joins the two, so TokenNotFound prints as "14000 - Token
 * not found.".
 */
package otp.error;

import org.jetbrains.annotations.NotNull;

public enum OtpErrorCode {
    TokenNotFound(14000, "Token not found."),
    TokenExists(14001, "Token already present in the storage."),
    TokenLocked(14002, "Operations are not allowed in a closed token."),
    TokenAlreadyUnlocked(14003, "Token is already unlock"),
    OtpGeneratorNotFound(14004, "OTP Generator was not correctly initialized."),
    InvalidNumberOfDigits(14005, "Invalid number of digits, should be in range [6 ... 8]."),
    EmptyInput(14006, "Input is empty."),
    IncorrectPassword(14007, "Password is incorrect.");

    private final int code;

    @NotNull
    private final String message;

    OtpErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @NotNull
    public String getMessage() {
        return message;
    }

    @NotNull
    @Override
    public String toString() {
        // Formats the error as code, a spaced dash, then the message.
        return getCode() + " - " + getMessage();
    }
}
