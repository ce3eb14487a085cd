/*
 * A mutable holder with no checks; fields stay null until set, and getNonce returns the very array
 * passed to setNonce.
 */
package auth;

import java.util.List;

/**
 * A nonce with the cookies that came with it.
 */
public class AuthRequest {

    private byte[] nonce;
    private String cookie;
    private List<String> cookies;

    public byte[] getNonce() {
        return nonce;
    }

    public void setNonce(byte[] nonce) {
        this.nonce = nonce;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setCookies(List<String> cookies) {
        this.cookies = cookies;
    }
}
