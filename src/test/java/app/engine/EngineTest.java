/*
 * Tests two engine parts on their own. DiskCacheSourceGenerator gets a DecodeHelper whose source
 * keys a and b reach a DiskCache lambda that knows only b's DataCacheKey. The generator must pass
 * over a, hand the cached file to FileBytesLoader, and report b's bytes as coming from the data
 * disk cache. ActiveResources must release an entry once its EngineResource has been
 * garbage-collected. It hands the listener a resource that still holds the value, and afterwards
 * no longer finds the entry by key.
 */
package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.resource.ValueResource;

import e2.DataSource;
import f2.DataFetcher;
import keys.EmptySignature;
import keys.ObjectKey;
import l2.ModelLoader;
import load.Key;
import load.Options;
import load.Priority;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class EngineTest {

    /** Reads a cached file's bytes. */
    private static final class FileBytesLoader implements ModelLoader<File, byte[]> {
        @Override
        public LoadData<byte[]> buildLoadData(File file, int width, int height, Options options) {
            // The fetcher reads the whole file on the calling thread and reports through the
            // callback; width, height and options are not used.
            return new LoadData<>(new DataFetcher<byte[]>() {
                @Override
                public void loadData(Priority priority, DataCallback<? super byte[]> callback) {
                    try {
                        callback.onDataReady(Files.readAllBytes(file.toPath()));
                    } catch (Exception e) {
                        callback.onLoadFailed(e);
                    }
                }

                // There is nothing to cancel, since loadData has finished before it returns.
                @Override
                public void cancel() {
                }

                @Override
                public Class<byte[]> getDataClass() {
                    return byte[].class;
                }
            });
        }
    }

    @Test
    public void diskCacheGeneratorFetchesCachedFileThroughLoader() throws Exception {
        File cached = File.createTempFile("cache", ".bin");
        Files.write(cached.toPath(), new byte[]{1, 2, 3});
        Key wanted = new DataCacheKey(new ObjectKey("b"), EmptySignature.getInstance());
        // Any key other than b's DataCacheKey, including a's, gets null, which is a cache miss.
        DiskCache cache = key -> key.equals(wanted) ? cached : null;
        DecodeHelper<Object> helper = new DecodeHelper<>(Arrays.asList(new ObjectKey("a"), new ObjectKey("b")), 10, 10,
                new Options(), Priority.NORMAL, EmptySignature.getInstance(), cache,
                Collections.singletonList(new FileBytesLoader()), new HashSet<>(Collections.singletonList(byte[].class)));
        AtomicReference<Object[]> ready = new AtomicReference<>();
        DiskCacheSourceGenerator generator = new DiskCacheSourceGenerator(helper, new DataGenerator.DataGeneratorCallback() {
            @Override
            public void onDataFetcherReady(Key key, Object data, DataFetcher<?> fetcher, DataSource source, Key attempted) {
                ready.set(new Object[]{key, data, source});
            }

            @Override
            public void onFailure(Key key, Exception e, DataFetcher<?> fetcher, DataSource source) {
                throw new AssertionError(e);
            }

            @Override
            public void onReschedule() {
            }
        });
        // Returns true because a misses and b hits; the fetcher is synchronous, so ready is
        // already set when this returns.
        assertTrue(generator.startNext());
        assertEquals(new ObjectKey("b"), ready.get()[0]);
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) ready.get()[1]);
        assertEquals(DataSource.DATA_DISK_CACHE, ready.get()[2]);
        // Both keys have been used, so a second call starts nothing.
        assertFalse(generator.startNext());
    }

    @Test
    public void collectedActiveResourceIsReleasedToListener() throws Exception {
        // A daemon thread, so the executor cannot keep the JVM alive after the test.
        ActiveResources active = new ActiveResources(true, Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }));
        CountDownLatch released = new CountDownLatch(1);
        AtomicReference<EngineResource<?>> handed = new AtomicReference<>();
        active.setResourceListener((key, resource) -> {
            handed.set(resource);
            released.countDown();
        });
        Key key = new ObjectKey("image");
        String value = "pixels";
        // The test keeps no reference to the EngineResource, only to value, so the wrapper can be
        // collected while value cannot.
        active.activate(key, new EngineResource<>(new ValueResource<>(value), true, true, key, null));
        // Up to 50 rounds of GC and a 100 ms wait, about five seconds in all.
        for (int i = 0; i < 50 && released.getCount() > 0; i++) {
            System.gc();
            released.await(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, released.getCount());
        // The released resource still returns the same value object after its wrapper was
        // collected.
        assertSame(value, handed.get().get());
        assertEquals(null, active.getActiveResource(key));
    }
}
