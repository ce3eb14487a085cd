/*
 * Adapts a ByteBuffer to the Rewinder interface so the same buffer can be read again from its
 * start. The nested factory wraps any ByteBuffer it is given.
 */
package app.data.buffer;

import androidx.annotation.NonNull;

import app.rewind.Rewinder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferRewinder implements Rewinder<ByteBuffer> {

    private final ByteBuffer buffer;

    public ByteBufferRewinder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Only the position is reset to 0; the limit is unchanged, and the same buffer instance is
     * returned.
     */
    @NonNull
    @Override
    public ByteBuffer rewindAndGet() {
        ((Buffer) this.buffer).position(0);
        return this.buffer;
    }

    @Override
    public void cleanup() {
    }

    public static class ByteBufferRewinderFactory implements Rewinder.Factory<ByteBuffer> {
        @NonNull
        @Override
        public Rewinder<ByteBuffer> build(ByteBuffer data) {
            return new ByteBufferRewinder(data);
        }

        @NonNull
        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }
    }
}
