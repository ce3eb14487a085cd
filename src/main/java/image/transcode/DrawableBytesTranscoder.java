/*
 * Encodes a Drawable resource to bytes by checking its runtime type and handing it to one of two
 * injected byte transcoders. A BitmapDrawable has its bitmap rewrapped as a pooled BitmapResource
 * for the bitmap transcoder. A GifDrawable resource is passed, retyped, to the GIF transcoder. Any
 * other drawable yields null.
 */
package image.transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.engine.Resource;

import load.Options;

import pool.BitmapPool;

import bitmap.BitmapResource;

import gif.GifDrawable;

public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {
    private final BitmapPool bitmapPool;
    private final ResourceTranscoder<Bitmap, byte[]> bitmapToBytes;
    private final ResourceTranscoder<GifDrawable, byte[]> gifToBytes;

    public DrawableBytesTranscoder(
            @NonNull BitmapPool bitmapPool,
            @NonNull ResourceTranscoder<Bitmap, byte[]> bitmapToBytes,
            @NonNull ResourceTranscoder<GifDrawable, byte[]> gifToBytes) {
        this.bitmapPool = bitmapPool;
        this.bitmapToBytes = bitmapToBytes;
        this.gifToBytes = gifToBytes;
    }

    @Nullable
    @Override
    public Resource<byte[]> transcode(
            @NonNull Resource<Drawable> toTranscode, @NonNull Options options) {
        Drawable drawable = toTranscode.get();
        // The bitmap branch builds a new BitmapResource around the drawable's bitmap with the
        // shared pool. The incoming Drawable resource itself is not passed on.
        if (drawable instanceof BitmapDrawable) {
            return bitmapToBytes.transcode(
                    BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), bitmapPool), options);
        } else if (drawable instanceof GifDrawable) {
            // The original resource object is reused here with its generic type narrowed. No new
            // wrapper is created.
            return gifToBytes.transcode(castToGif(toTranscode), options);
        }

        // Reached for any drawable that is neither a BitmapDrawable nor a GifDrawable, and matches
        // the @Nullable contract.
        return null;
    }

    @NonNull
    private static Resource<GifDrawable> castToGif(@NonNull Resource<Drawable> toTranscode) {
        // We know this cast is safe because we've verified that the wrapped class is a GifDrawable
        // within transcode.
        return (Resource<GifDrawable>) (Resource<?>) toTranscode;
    }
}
