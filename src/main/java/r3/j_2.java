package r3;

/**
 * Style ids of the material widgets.
 */
public final class j_2 {
    /** The check box's default style resource. */
    public static final int m = android.R.style.Widget_Material_CompoundButton_CheckBox;
}
