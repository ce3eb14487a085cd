package app.resource;

import androidx.annotation.NonNull;

import app.engine.Resource;

import util.Preconditions;

/**
 * Resource that simply wraps a given value.
 *
 * @param <T> type of the wrapped value.
 */
public class ValueResource<T> implements Resource<T> {
	/**
	 * Wraps one non-null value whose size is always 1.
	 */
	protected final T data;

	public ValueResource(@NonNull T data) {
		this.data = Preconditions.checkNotNull(data);
	}

	@Override
	public void recycle() {
	}

	@Override
	public final int getSize() {
		// The size is fixed at 1 whatever value is wrapped.
		return 1;
	}

	@NonNull
	@Override
	public Class<T> getResourceClass() {
		// This is the runtime class of the value, which can be a subclass of T.
		return (Class<T>) data.getClass();
	}

	@NonNull
	@Override
	public final T get() {
		return data;
	}
}
