// Stand-in for AndroidX Core's ColorUtils (served only as an AAR): alpha and compositing of ARGB
// colours.
package androidx.core.graphics;

import android.graphics.Color;

public class ColorUtils {

    public static int setAlphaComponent(int color, int alpha) {
        return (color & 0x00ffffff) | (alpha << 24);
    }

    /** Source-over compositing of foreground on background. */
    public static int compositeColors(int foreground, int background) {
        int fa = Color.alpha(foreground);
        int ba = Color.alpha(background);
        int a = 0xff - (0xff - ba) * (0xff - fa) / 0xff;
        if (a == 0) {
            return 0;
        }
        int r = (Color.red(foreground) * 0xff * fa + Color.red(background) * ba * (0xff - fa)) / (a * 0xff);
        int g = (Color.green(foreground) * 0xff * fa + Color.green(background) * ba * (0xff - fa)) / (a * 0xff);
        int b = (Color.blue(foreground) * 0xff * fa + Color.blue(background) * ba * (0xff - fa)) / (a * 0xff);
        return Color.argb(a, r, g, b);
    }
}
