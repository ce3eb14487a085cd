/*
 * Holds one bitmap together with the pool it returns to. The size is the bitmap's allocated bytes,
 * and recycle hands the bitmap to the pool.
 */
package bitmap;

import android.graphics.Bitmap;

import app.engine.Resource;

import pool.BitmapPool;

/**
 * A bitmap that goes back to its pool when recycled.
 */
public class BitmapResource implements Resource<Bitmap> {

    private final Bitmap bitmap;
    private final BitmapPool pool;

    private BitmapResource(Bitmap bitmap, BitmapPool pool) {
        this.bitmap = bitmap;
        this.pool = pool;
    }

    /** Null for a null bitmap. */
    public static BitmapResource obtain(Bitmap bitmap, BitmapPool pool) {
        return bitmap == null ? null : new BitmapResource(bitmap, pool);
    }

    @Override
    public Class<Bitmap> getResourceClass() {
        return Bitmap.class;
    }

    @Override
    public Bitmap get() {
        return bitmap;
    }

    @Override
    public int getSize() {
        // Counts the whole allocation, which can exceed what the current dimensions need when a
        // bitmap is reused.
        return bitmap.getAllocationByteCount();
    }

    @Override
    public void recycle() {
        // Returns the bitmap to the pool instead of freeing it, so callers must stop using it.
        pool.put(bitmap);
    }
}
