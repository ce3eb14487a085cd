/*
 * Adapts a bitmap resource into drawables. get builds a new BitmapDrawable over the same bitmap on
 * every call, while size and recycle forward to the bitmap resource. obtain returns null for a
 * null input.
 */
package bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import app.engine.Resource;

/**
 * A BitmapDrawable over a bitmap resource, which it recycles with itself.
 */
public class BitmapDrawableResource implements Resource<BitmapDrawable> {

    private final Resources resources;
    private final Resource<Bitmap> bitmap;

    private BitmapDrawableResource(Resources resources, Resource<Bitmap> bitmap) {
        this.resources = resources;
        this.bitmap = bitmap;
    }

    /** Null for a null bitmap resource. */
    public static Resource<BitmapDrawable> obtain(Resources resources, Resource<Bitmap> bitmap) {
        return bitmap == null ? null : new BitmapDrawableResource(resources, bitmap);
    }

    @Override
    public Class<BitmapDrawable> getResourceClass() {
        return BitmapDrawable.class;
    }

    @Override
    public BitmapDrawable get() {
        // Each call yields a distinct drawable, but all of them share one bitmap.
        return new BitmapDrawable(resources, bitmap.get());
    }

    @Override
    public int getSize() {
        return bitmap.getSize();
    }

    @Override
    public void recycle() {
        // After this, no drawable returned by get should be drawn, since its bitmap goes back to
        // the bitmap resource.
        bitmap.recycle();
    }
}
