/*
 * Produces a byte-array resource from a GIF drawable by copying out the buffer that the drawable
 * exposes. Options are ignored.
 */
package image.transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.data.buffer.BytesResource;

import app.engine.Resource;

import util.ByteBufferUtil;

import load.Options;

import java.nio.ByteBuffer;

import gif.GifDrawable;

public class GifBytesTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {
    @Nullable
    @Override
    public Resource<byte[]> transcode(
            @NonNull Resource<GifDrawable> toTranscode, @NonNull Options options) {
        // getBuffer returns the GIF's ByteBuffer, and ByteBufferUtil.toBytes turns it into the
        // array that BytesResource wraps.
        ByteBuffer byteBuffer = toTranscode.get().getBuffer();
        return new BytesResource(ByteBufferUtil.toBytes(byteBuffer));
    }
}
