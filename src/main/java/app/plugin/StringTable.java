/*
 * Looks up strings by key, returning a fallback for absent keys.
 */
package app.plugin;

import java.util.HashMap;
import java.util.Locale;

public class StringTable {

    private final HashMap<String, String> entries = new HashMap<String, String>(20);

    public String getStringOrDefault(String key, String defaultValue) {
        // The key is lowercased with English rules before lookup, so only lowercase stored keys
        // can match.
        String value = this.entries.get(key.toLowerCase(Locale.ENGLISH));
        return value != null ? value : defaultValue;
    }

}
