package br.com.elnoza.bscauthkit;

public final class R {
    private R() {
    }
}
