/*
 * Passes resources through a transformation unchanged, ignoring context and output size, and adds
 * nothing to the disk cache key.
 */
package app.resource;

import android.content.Context;

import androidx.annotation.NonNull;

import app.transform.Transformation;

import app.engine.Resource;

import java.security.MessageDigest;

public final class IdentityTransformation<T> implements Transformation<T> {
	private static final Transformation<?> INSTANCE = new IdentityTransformation<>();

	@NonNull
	public static <T> IdentityTransformation<T> getInstance() {
		// One shared instance serves every T, since the class holds no state that depends on the
		// type.
		return (IdentityTransformation<T>) INSTANCE;
	}

	private IdentityTransformation() {
	}

	@NonNull
	@Override
	public Resource<T> transform(@NonNull Context context,
								 @NonNull Resource<T> resource, int outWidth, int outHeight) {
		return resource;
	}

	@Override
	public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
		// Do nothing.
	}
}
