package app.engine;

import l2.ModelLoader;
import load.Key;
import load.Options;
import load.Priority;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * What a disk cache generator needs of one load: the source keys to look up, the size, options,
 * priority and signature of the load, the disk cache, the model loaders for a cached file and the
 * data classes that can be decoded.
 */
class DecodeHelper<Transcode> {

    private final List<Key> cacheKeys;
    private final int width;
    private final int height;
    private final Options options;
    private final Priority priority;
    private final Key signature;
    private final DiskCache diskCache;
    private final List<ModelLoader<File, ?>> fileLoaders;
    private final Set<Class<?>> decodableClasses;

    DecodeHelper(List<Key> cacheKeys, int width, int height, Options options, Priority priority, Key signature,
                   DiskCache diskCache, List<ModelLoader<File, ?>> fileLoaders, Set<Class<?>> decodableClasses) {
        this.cacheKeys = cacheKeys;
        this.width = width;
        this.height = height;
        this.options = options;
        this.priority = priority;
        this.signature = signature;
        this.diskCache = diskCache;
        this.fileLoaders = fileLoaders;
        this.decodableClasses = decodableClasses;
    }

    List<Key> getCacheKeys() {
        return cacheKeys;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    Options getOptions() {
        return options;
    }

    Priority getPriority() {
        return priority;
    }

    Key getSignature() {
        return signature;
    }

    DiskCache getDiskCache() {
        return diskCache;
    }

    List<ModelLoader<File, ?>> getModelLoaders(File file) {
        return fileLoaders;
    }

    boolean hasLoadPath(Class<?> dataClass) {
        for (Class<?> decodable : decodableClasses) {
            if (decodable.isAssignableFrom(dataClass)) {
                return true;
            }
        }
        return false;
    }
}
