// Stand-in for the face-verification SDK's exception: a message and a reason.
package com.jallelor.sdk.core.exception;

public class JalleLorException extends Exception {

    private final String reason;

    public JalleLorException(String message, String reason) {
        super(message);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
