package app.ui.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import e4.c_2;

import j4.a_2;
import r3.b_2;
import r3.j_2;
import r3.k_2;

import x3.AttrResolver;

/**
 * Check box that can swap its button tint for a list built from theme colors, turned on by a
 * layout attribute or by setUseMaterialThemeColors.
 */
public class MaterialCheckBox extends AppCompatCheckBox {

    /**
     * Order matters: ColorStateList takes the first spec that matches the view's state, and each
     * row pairs by index with the colors array built below.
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
        this(context, attrs, b_2.c);
    }

    public MaterialCheckBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(a_2.c(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);
        // Uses the context the view holds after super, which may differ from the argument, so
        // attributes resolve against that context.
        context = getContext();

        TypedArray a =
                com.google.android.material.internal.j_2.h(
                        context,
                        attrs,
                        k_2.F2,
                        defStyleAttr,
                        DEF_STYLE_RES);

        if (a.hasValue(k_2.G2)) {
            androidx.core.widget.c_2.c(this, c_2.a(context, a, k_2.G2));
        }

        useMaterialThemeColors = a.getBoolean(k_2.H2, false);
        // Every attribute is read before recycle, and the array must not be touched afterwards.
        a.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built once and cached, so a theme change after the first call does not rebuild it.
        if (materialTintList == null) {
            int[][] states = colorStates;
            int[] colors = new int[states.length];
            int controlActivated = AttrResolver.resolveColor(getContext(), b_2.f, 0);
            int contentColor = AttrResolver.resolveColor(getContext(), b_2.k, 0);
            int contentColorSecondary = AttrResolver.resolveColor(getContext(), b_2.h, 0);

            // Checked state
            colors[0] = AttrResolver.blendColors(contentColor, controlActivated, 1f);

            // Unchecked state
            colors[1] = AttrResolver.blendColors(contentColor, contentColorSecondary, 0.54f);

            // Disabled states
            colors[2] = AttrResolver.blendColors(contentColor, contentColorSecondary, 0.38f);
            // Both disabled rows get the same color, so a disabled box looks the same checked or
            // unchecked.
            colors[3] = AttrResolver.blendColors(contentColor, contentColorSecondary, 0.38f);

            materialTintList = new ColorStateList(states, colors);
        }
        return materialTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs only when the flag is set and c_2.b returns null for this view, so a tint that is
        // already present is left alone.
        if (useMaterialThemeColors && androidx.core.widget.c_2.b(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    private static final int DEF_STYLE_RES = j_2.m;

    /**
     * Passing false hands null to c_2.c; the cached list is kept for later reuse.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        androidx.core.widget.c_2.c(
                this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }
}
