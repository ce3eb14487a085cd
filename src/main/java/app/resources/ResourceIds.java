/*
 * Holds a single integer resource identifier as a public constant.
 */
package app.resources;

public final class ResourceIds {
	public static final int resourceId = 0x7f0402da;
}
