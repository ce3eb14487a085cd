package r3;

import br.com.elnoza.cartoes.R;

/**
 * Styleable ids of the material widgets.
 */
public final class WidgetStyleables {
    public static final int[] MaterialCheckBox = R.styleable.MaterialCheckBox;
    public static final int MaterialCheckBox_buttonTint = R.styleable.MaterialCheckBox_android_buttonTint;
    public static final int MaterialCheckBox_useMaterialThemeColors = R.styleable.MaterialCheckBox_useMaterialThemeColors;
}
