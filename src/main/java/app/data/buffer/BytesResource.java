/*
 * Wraps a byte array as a Resource whose size is its length. get returns the very array stored,
 * and recycle does nothing.
 */
package app.data.buffer;

import androidx.annotation.NonNull;

import app.engine.Resource;
import util.Preconditions;

public class BytesResource implements Resource<byte[]> {
    private final byte[] data;

    public BytesResource(byte[] data) {
        this.data = Preconditions.checkNotNull(data);
    }

    @Override
    @NonNull
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    @NonNull
    public byte[] get() {
        return this.data;
    }

    @Override
    public void recycle() {
    }

    @Override
    public int getSize() {
        return this.data.length;
    }
}
