package r3;

import br.com.elnoza.cartoes.R;

/**
 * Theme attribute ids of the material widgets.
 */
public final class WidgetAttrs {
    /** The check box's default style. */
    public static final int checkboxStyle = android.R.attr.checkboxStyle;
    /** The activated control colour. */
    public static final int colorControlActivated = android.R.attr.colorControlActivated;
    /** The colour of content on a surface. */
    public static final int colorOnSurface = R.attr.colorOnSurface;
    /** The surface colour. */
    public static final int colorSurface = R.attr.colorSurface;
}
