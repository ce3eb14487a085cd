/*
 * Wraps a decoded Bitmap resource as a BitmapDrawable resource, using the Resources given at
 * construction for every conversion.
 */
package image.transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import util.Preconditions;

import load.Options;

import app.engine.Resource;

import bitmap.BitmapDrawableResource;

public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
    private final Resources resources;

    public BitmapDrawableTranscoder(@NonNull Resources resources) {
        // Resources are passed through Preconditions.checkNotNull before being stored.
        this.resources = Preconditions.checkNotNull(resources);
    }

    @Nullable
    @Override
    public Resource<BitmapDrawable> transcode(
            @NonNull Resource<Bitmap> toTranscode, @NonNull Options options) {
        // The options argument is not used. The result comes entirely from
        // BitmapDrawableResource.obtain, given the stored Resources and the incoming bitmap
        // resource.
        return BitmapDrawableResource.obtain(resources, toTranscode);
    }
}
