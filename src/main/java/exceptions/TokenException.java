package exceptions;

/**
 * A checked failure of a token or key operation.
 */
public class TokenException extends Exception {

    public TokenException(String message) {
        super(message);
    }
}
