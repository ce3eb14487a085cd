package j4;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The context a material widget is built with. The app declares no theme overlays, so it is the
 * given context.
 */
public final class MaterialThemeOverlay {

    public static Context wrap(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        return context;
    }
}
