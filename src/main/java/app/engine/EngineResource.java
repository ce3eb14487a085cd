/*
 * Forwards class, value and size of the wrapped resource unchanged and carries the key and two
 * flags beside it. recycle reaches the wrapped resource only when built recyclable; otherwise it
 * does nothing.
 */
package app.engine;

import load.Key;

/**
 * Wraps a resource with its key and whether it may be cached; the listener is told when it is
 * released.
 */
class EngineResource<Z> implements Resource<Z> {

    interface ResourceListener {
        void onResourceReleased(Key key, EngineResource<?> resource);
    }

    private final Resource<Z> resource;
    private final boolean isMemoryCacheable;
    private final boolean isRecyclable;
    private final Key key;
    private final ResourceListener listener;

    EngineResource(Resource<Z> resource, boolean isMemoryCacheable, boolean isRecyclable, Key key, ResourceListener listener) {
        this.resource = resource;
        this.isMemoryCacheable = isMemoryCacheable;
        this.isRecyclable = isRecyclable;
        this.key = key;
        this.listener = listener;
    }

    /**
     * Reports only the memory-cache flag; the recyclable flag is read solely by recycle.
     */
    boolean isCacheable() {
        return isMemoryCacheable;
    }

    Resource<Z> getResource() {
        return resource;
    }

    @Override
    public Class<Z> getResourceClass() {
        return resource.getResourceClass();
    }

    @Override
    public Z get() {
        return resource.get();
    }

    @Override
    public int getSize() {
        return resource.getSize();
    }

    @Override
    public void recycle() {
        // A wrapper built non-recyclable never releases the inner resource, so its owner must do
        // so.
        if (isRecyclable) {
            resource.recycle();
        }
    }
}
