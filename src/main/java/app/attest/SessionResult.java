/*
 * Immutable outcome of a session step: a code, an optional exception, the two app IDs and a
 * success flag. The public constructor marks success with no exception or IDs. Message text comes
 * from ErrorMessages, so a code it does not list reads "Unknown error".
 */
package app.attest;

import androidx.annotation.Nullable;

/**
 * 输出结果
 */
public class SessionResult {
    private int code;
    private Exception exception;
    private String starterAppId;
    private String responseAppId;
    private boolean success;

    public SessionResult(int code) {
        this(code, null, null, null, true);
    }

    SessionResult(int code, @Nullable Exception exception, String starterAppId, String responseAppId, boolean success) {
        this.code = code;
        this.exception = exception;
        this.starterAppId = starterAppId;
        this.responseAppId = responseAppId;
        this.success = success;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return ErrorMessages.getErrorMessage(code);
    }

    public Exception getException() {
        return exception;
    }

    public String getResponseAppId() {
        return responseAppId;
    }

    public String getStarterAppId() {
        return starterAppId;
    }

    public boolean isSuccessful() {
        return success;
    }
}
