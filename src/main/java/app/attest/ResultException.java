/*
 * Checked exception carrying only a message; only this package can construct it.
 */
package app.attest;

/**
 * 结果异常
 */
public class ResultException extends Exception {

    ResultException(String message) {
        super(message);
    }
}
