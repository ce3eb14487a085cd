package res;

/**
 * Exposes a single compile-time integer constant, resourceId, to other code.
 */
public final class ResourceIds {
    public static final int resourceId = 2131165278;
}
