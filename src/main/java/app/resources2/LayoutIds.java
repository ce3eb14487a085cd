/*
 * Holds a single integer constant, layoutId, as a public static field.
 */
package app.resources2;

public final class LayoutIds {

    public static final int layoutId = 2130968833;
}
