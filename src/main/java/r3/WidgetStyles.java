package r3;

/**
 * Style ids of the material widgets.
 */
public final class WidgetStyles {
    /** The check box's default style resource. */
    public static final int checkBoxStyle = android.R.style.Widget_Material_CompoundButton_CheckBox;
}
