/*
 * Turns a decoded Bitmap resource into an encoded byte array by compressing it with a format and
 * quality fixed at construction. The input resource is released once its bytes have been written
 * out.
 */
package image.transcode;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.data.buffer.BytesResource;

import app.engine.Resource;

import load.Options;

import java.io.ByteArrayOutputStream;

public class BitmapBytesTranscoder implements ResourceTranscoder<Bitmap, byte[]> {
    private final Bitmap.CompressFormat format;
    private final int quality;

    public BitmapBytesTranscoder() {
        // With no arguments, JPEG at the top quality of 100 is used.
        this(Bitmap.CompressFormat.JPEG, 100);
    }

    public BitmapBytesTranscoder(@NonNull Bitmap.CompressFormat compressFormat, int quality) {
        this.format = compressFormat;
        this.quality = quality;
    }

    @Nullable
    @Override
    public Resource<byte[]> transcode(
            @NonNull Resource<Bitmap> toTranscode, @NonNull Options options) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Bitmap bitmap = toTranscode.get();
        // Compression writes into the in-memory stream. The quality value has effect only for
        // lossy formats.
        bitmap.compress(format, quality, os);
        // Recycling happens only after compress has finished reading the bitmap, when its pixels
        // are no longer needed.
        toTranscode.recycle();
        return new BytesResource(os.toByteArray());
    }
}
