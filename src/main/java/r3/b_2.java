package r3;

import br.com.elnoza.cartoes.R;

/**
 * Theme attribute ids of the material widgets.
 */
public final class b_2 {
    /** The check box's default style. */
    public static final int c = android.R.attr.checkboxStyle;
    /** The activated control colour. */
    public static final int f = android.R.attr.colorControlActivated;
    /** The colour of content on a surface. */
    public static final int h = R.attr.colorOnSurface;
    /** The surface colour. */
    public static final int k = R.attr.colorSurface;
}
