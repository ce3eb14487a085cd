package r3;

import br.com.elnoza.cartoes.R;

/**
 * Theme attribute ids of the elevation overlay.
 */
public final class AttrIds {
    public static final int overlayEnabled = R.attr.elevationOverlayEnabled;
    public static final int overlayColor = R.attr.elevationOverlayColor;
    public static final int surfaceColor = R.attr.colorSurface;
}
