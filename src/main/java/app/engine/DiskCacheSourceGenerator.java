/*
 * Looks for data stored in the disk cache under each source key, then tries the file-based model
 * loaders for a cached file until one can start a fetch. startNext walks cacheKeys in order and
 * builds a DataCacheKey from each key and the helper's signature. On a hit it takes the loaders
 * for that file and skips any that build no load data or whose data class has no load path. The
 * started fetcher calls back into onDataReady or onLoadFailed, which forward to the
 * DataGeneratorCallback with DATA_DISK_CACHE and the source key that hit.
 */
package app.engine;

import androidx.annotation.NonNull;
import e2.DataSource;
import load.Key;
import f2.DataFetcher;
import l2.ModelLoader;

import java.io.File;
import java.util.List;

class DiskCacheSourceGenerator implements DataGenerator, DataFetcher.DataCallback<Object> {
	private final List<Key> cacheKeys;
	private final DecodeHelper<?> helper;
	private final DataGeneratorCallback callback;

	/**
	 * Starts at -1 so that the first increment in startNext reaches index 0.
	 */
	private int sourceIndex = -1;
	private List<ModelLoader<File, ?>> modelLoaders;
	private int modelLoaderIndex;
	private volatile ModelLoader.LoadData<?> currentLoadData;
	private Key currentKey;
	private File cacheFile;

	DiskCacheSourceGenerator(DecodeHelper<?> helper, DataGeneratorCallback callback) {
		this(helper.getCacheKeys(), helper, callback);
	}

	DiskCacheSourceGenerator(List<Key> cacheKeys, DecodeHelper<?> helper, DataGeneratorCallback callback) {
		this.cacheKeys = cacheKeys;
		this.helper = helper;
		this.callback = callback;
	}

	private boolean hasNextModelLoader() {

		return modelLoaderIndex < modelLoaders.size();
	}

	@Override
	public boolean startNext() {
		while (true) {
			boolean started = false;
			if (modelLoaders != null && hasNextModelLoader()) {

				currentLoadData = null;

				while (!started && hasNextModelLoader()) {

					ModelLoader<File, ?> modelLoader = modelLoaders.get(modelLoaderIndex++);

					currentLoadData = modelLoader.buildLoadData(cacheFile, helper.getWidth(), helper.getHeight(),
							helper.getOptions());
					if (currentLoadData != null && helper.hasLoadPath(currentLoadData.fetcher.getDataClass())) {
						started = true;
						currentLoadData.fetcher.loadData(helper.getPriority(), this);
					}
				}

				// If no loader for this file starts, the call returns false; a later call finds
				// the loaders used up and moves on to the next cache key.
				return started;
			} else {

				sourceIndex++;
				if (sourceIndex >= cacheKeys.size()) {
					return false;
				}

				Key sourceId = cacheKeys.get(sourceIndex);

				Key originalKey = new DataCacheKey(sourceId, helper.getSignature());

				cacheFile = helper.getDiskCache().get(originalKey);
				// On a miss, modelLoaders is left as it was and the loop tries the next key.
				if (cacheFile != null) {
					this.currentKey = sourceId;
					modelLoaders = helper.getModelLoaders(cacheFile);
					modelLoaderIndex = 0;
				}
			}

		}
	}

	@Override
	public void cancel() {
		// Reads the volatile field once, so a reset in startNext cannot null it between the check
		// and the cancel.
		ModelLoader.LoadData<?> local = currentLoadData;
		if (local != null) {
			local.fetcher.cancel();
		}
	}

	@Override
	public void onDataReady(Object data) {
		callback.onDataFetcherReady(currentKey, data, currentLoadData.fetcher, DataSource.DATA_DISK_CACHE, currentKey);
	}

	@Override
	public void onLoadFailed(@NonNull Exception e) {
		callback.onFailure(currentKey, e, currentLoadData.fetcher, DataSource.DATA_DISK_CACHE);
	}
}
