package app.crypto.report;

/**
 * The report classes' message texts, which are hidden; no hidden text is given back.
 */
public final class Messages {

    private Messages() {
    }

    public static String get(String key) {
        return key;
    }
}
