// Stand-in for Play services' GmsLogger: a tag and a message prefix for the Android log.
package com.google.android.gms.common.internal;

public class GmsLogger {

    private final String tag;
    private final String prefix;

    public GmsLogger(String tag, String prefix) {
        this.tag = tag;
        this.prefix = prefix;
    }
}
