/*
 * Holds one constant integer, themeId, assigned in the static initializer when the class loads.
 */
package resources;

public final class ResourceIds {
	public static final int themeId;

	static {
		themeId = 2131362320;
	}
}
