package r3;

import br.com.elnoza.cartoes.R;

/**
 * Styleable ids of the material widgets.
 */
public final class k_2 {
    public static final int[] F2 = R.styleable.MaterialCheckBox;
    public static final int G2 = R.styleable.MaterialCheckBox_android_buttonTint;
    public static final int H2 = R.styleable.MaterialCheckBox_useMaterialThemeColors;
}
