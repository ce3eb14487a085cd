/*
 * Holds one public integer constant, viewId.
 */
package app.res;

public final class ResourceIds {

    public final static int viewId = 0x7F0A020E;

}
