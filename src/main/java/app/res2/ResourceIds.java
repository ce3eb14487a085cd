/*
 * Holds three integer attribute resource identifiers as constants.
 */
package app.res2;

public final class ResourceIds {
    public static final int attr7f04002c = 2130968620;
    public static final int attr7f0401e8 = 2130969064;
    public static final int attr7f040297 = 2130969239;
}
