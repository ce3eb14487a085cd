package shadow;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A view with a card shadow: its RoundRectDrawable background and its padding settings.
 */
interface ShadowHost {

    Drawable getBackground();

    View getHostView();

    boolean useCompatPadding();

    boolean preventCornerOverlap();

    void setShadowPadding(int left, int top, int right, int bottom);
}
