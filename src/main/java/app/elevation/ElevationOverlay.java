/*
 * Tints surface-colored values toward a theme overlay color by an amount that grows with
 * elevation. The constructor reads the theme once, and apply blends only when the overlay is
 * enabled and the color matches the surface color.
 */
package app.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import r3.AttrIds;
import e4.ThemeUtils;
import x3.AttrResolver;

public class ElevationOverlay
{
    private final boolean enabled;
    private final int overlayColor;
    private final int surfaceColor;
    private final float density;

    public ElevationOverlay(@NonNull Context context) {
        this.enabled = ThemeUtils.resolveBoolean(context, AttrIds.overlayEnabled, false);
        this.overlayColor = AttrResolver.resolveColor(context, AttrIds.overlayColor, 0);
        this.surfaceColor = AttrResolver.resolveColor(context, AttrIds.surfaceColor, 0);
        this.density = context.getResources().getDisplayMetrics().density;
    }

    private boolean isSurfaceColor(final int color) {
        // Alpha is forced to 255 before comparing, so only the RGB channels of color count, and a
        // match needs an opaque surfaceColor.
        return ColorUtils.setAlphaComponent(color, 255) == this.surfaceColor;
    }

    public float overlayAlpha(final float elevation) {
        if (this.density <= 0.0f || elevation <= 0.0f) {
            return 0.0f;
        }
        // A logarithmic ramp capped at 1: density 2 and elevation 8 give ln(5) ≈ 1.609, times 4.5
        // plus 2 ≈ 9.24, so alpha ≈ 0.092.
        return Math.min((4.5f * (float)Math.log1p(elevation / this.density) + 2.0f) / 100.0f, 1.0f);
    }

    public int blendOverlay(final int color, final float elevation) {
        final float overlayAlpha = this.overlayAlpha(elevation);
        final int alpha = Color.alpha(color);
        // Blends an opaque copy, then puts back the original alpha so any translucency is kept.
        return ColorUtils.setAlphaComponent(AttrResolver.blendColors(ColorUtils.setAlphaComponent(color, 255), this.overlayColor, overlayAlpha), alpha);
    }

    public int apply(final int color, final float elevation) {
        if (this.enabled && this.isSurfaceColor(color)) {
            return this.blendOverlay(color, elevation);
        }
        return color;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
