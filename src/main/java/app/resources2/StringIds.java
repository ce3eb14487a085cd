/*
 * Holds a single integer constant, stringId, as a public static field.
 */
package app.resources2;

public final class StringIds {

    public static final int stringId = 2131886834;
}
