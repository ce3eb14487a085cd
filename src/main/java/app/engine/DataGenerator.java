/*
 * Contract for a step that tries to produce data for a load: startNext begins an attempt and
 * reports whether one started, cancel stops it, and the callback receives data, a failure or a
 * reschedule request.
 */
package app.engine;

import androidx.annotation.Nullable;
import e2.DataSource;
import load.Key;
import f2.DataFetcher;

interface DataGenerator {

    interface DataGeneratorCallback {
        void onDataFetcherReady(Key key, @Nullable Object obj, DataFetcher<?> dataFetcher, DataSource dataSource, Key attemptedKey);

        void onFailure(Key key, Exception exc, DataFetcher<?> dataFetcher, DataSource dataSource);

        void onReschedule();
    }

    void cancel();

    boolean startNext();
}
