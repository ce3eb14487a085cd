/*
 * The bytes are decoded into a bitmap on the first draw and kept, then scaled into the bounds. If
 * decoding gives null, nothing is drawn and the next draw decodes again. Alpha and colour filter
 * go to the one Paint used for that bitmap.
 */
package gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.nio.ByteBuffer;

import util.ByteBufferUtil;

/**
 * A GIF held as its source bytes; it draws the first frame.
 */
public class GifDrawable extends Drawable {

    private final ByteBuffer buffer;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap firstFrame;

    public GifDrawable(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public ByteBuffer getBuffer() {
        // Callers get a read-only view with its own position, so they cannot write the held bytes
        // through it.
        return buffer.asReadOnlyBuffer();
    }

    @Override
    public void draw(Canvas canvas) {
        if (firstFrame == null) {
            byte[] bytes = ByteBufferUtil.toBytes(buffer);
            firstFrame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        if (firstFrame != null) {
            canvas.drawBitmap(firstFrame, null, getBounds(), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}
