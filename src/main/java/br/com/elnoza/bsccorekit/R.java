package br.com.elnoza.bsccorekit;

public final class R {
    private R() {
    }
}
