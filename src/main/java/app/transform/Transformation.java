package app.transform;

import android.content.Context;

import app.engine.Resource;

import load.Key;

/**
 * Changes a resource for a target size; as a key it marks what it does in cache keys.
 */
public interface Transformation<T> extends Key {

    Resource<T> transform(Context context, Resource<T> resource, int outWidth, int outHeight);
}
