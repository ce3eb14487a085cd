/*
 * Uses regexes to check that a whole string is padded Base64 or only digits; each method needs its
 * first match to span the full input, and null or empty input returns false.
 */
package app.crypto;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringValidator
{
    public static boolean isBase64(final String input) {
        if (input == null || input.equalsIgnoreCase("")) {
            return false;
        }
        final Pattern compile = Pattern.compile("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$");
        final Matcher matcher = compile.matcher(input);
        final StringBuilder sb = new StringBuilder();
        if (matcher.find()) {
            try {
                sb.append(matcher.group());
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }
        // The pattern is anchored, so any match covers the whole input and the lengths are equal
        // only for Base64 whose length is a multiple of 4; "abc=" passes, "abc" fails.
        return input.length() == sb.toString().length();
    }

    public static boolean isDigits(final String input) {
        if (input == null || input.equalsIgnoreCase("")) {
            return false;
        }
        final Pattern compile = Pattern.compile("\\d+");
        final Matcher matcher = compile.matcher(input);
        final StringBuilder sb = new StringBuilder();
        if (matcher.find()) {
            try {
                sb.append(matcher.group());
            }
            catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }
        // find takes only the first run of digits, so "12a3" yields "12" and fails because 2 is
        // not 4.
        return input.length() == sb.toString().length();
    }

}
