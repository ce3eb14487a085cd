/*
 * Check box that can tint its button from the theme's colors instead of a fixed tint. The
 * constructor applies an explicit buttonTint attribute and reads the useMaterialThemeColors flag.
 * When the view is attached, the flag takes effect only if no tint was set.
 * setUseMaterialThemeColors switches between no tint and a four-state tint list that is built
 * lazily and cached after its first build.
 */
package app.ui.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import e4.MaterialResources;

import j4.MaterialThemeOverlay;
import r3.WidgetAttrs;
import r3.WidgetStyleables;
import r3.WidgetStyles;

import x3.AttrResolver;

public class MaterialCheckBox extends AppCompatCheckBox {

    /**
     * Rows pair by index with the colors built in getMaterialThemeColorsTintList; a negative id
     * means the state is absent, and ColorStateList takes the first matching row.
     */
    private static final int[][] colorStates =
            new int[][] {
                    new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
            };

    @Nullable
    private ColorStateList materialTintList;
    private boolean useMaterialThemeColors;

    public MaterialCheckBox(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, WidgetAttrs.checkboxStyle);
    }

    public MaterialCheckBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);
        // Rebound to the wrapped context, so attributes and colors come from the theme overlay and
        // not from the caller's context.
        context = getContext();

        TypedArray a =
                ThemeEnforcement.obtainStyledAttributes(
                        context,
                        attrs,
                        WidgetStyleables.MaterialCheckBox,
                        defStyleAttr,
                        DEF_STYLE_RES);

        if (a.hasValue(WidgetStyleables.MaterialCheckBox_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(context, a, WidgetStyleables.MaterialCheckBox_buttonTint));
        }

        // Defaults to false when the attribute is missing; the TypedArray must not be read after
        // recycle.
        useMaterialThemeColors = a.getBoolean(WidgetStyleables.MaterialCheckBox_useMaterialThemeColors, false);
        a.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (materialTintList == null) {
            // Colors are resolved from the theme on the first call only, so later theme changes
            // never reach the cached list.
            int[][] states = colorStates;
            int[] colors = new int[states.length];
            int controlActivated = AttrResolver.resolveColor(getContext(), WidgetAttrs.colorControlActivated, 0);
            int contentColor = AttrResolver.resolveColor(getContext(), WidgetAttrs.colorSurface, 0);
            int contentColorSecondary = AttrResolver.resolveColor(getContext(), WidgetAttrs.colorOnSurface, 0);

            // Checked state
            colors[0] = AttrResolver.blendColors(contentColor, controlActivated, 1f);

            // Unchecked state
            colors[1] = AttrResolver.blendColors(contentColor, contentColorSecondary, 0.54f);

            // Disabled states
            colors[2] = AttrResolver.blendColors(contentColor, contentColorSecondary, 0.38f);
            // Both disabled rows get the same tint, whether checked or not.
            colors[3] = AttrResolver.blendColors(contentColor, contentColorSecondary, 0.38f);

            materialTintList = new ColorStateList(states, colors);
        }
        return materialTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs only when the flag is set and the button has no tint, so a tint that is already
        // present is left alone.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Static, so it is set when the class loads, before the constructor uses it for both the
     * overlay and the attribute defaults.
     */
    private static final int DEF_STYLE_RES = WidgetStyles.checkBoxStyle;

    /**
     * Passing false clears the button tint; the cached list is kept for later reuse.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        // Passing true after an explicit buttonTint replaces that tint.
        CompoundButtonCompat.setButtonTintList(
                this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }
}
