/*
 * Static helper that forwards a bounded save-layer-with-alpha call to the given Canvas and returns
 * the save count it produces.
 */
package graphics.canvas;

import android.graphics.Canvas;

import androidx.annotation.NonNull;

public class CanvasCompat {
    public static int saveLayerAlpha(@NonNull Canvas canvas, float left, float top, float right, float bottom, int alpha) {
        return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
    }
}
