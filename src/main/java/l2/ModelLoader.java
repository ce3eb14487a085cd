package l2;

import f2.DataFetcher;
import load.Options;

/**
 * Turns a model (a file, say) into a fetcher of its data.
 */
public interface ModelLoader<Model, Data> {

    class LoadData<Data> {
        public final DataFetcher<Data> fetcher;

        public LoadData(DataFetcher<Data> fetcher) {
            this.fetcher = fetcher;
        }
    }

    LoadData<Data> buildLoadData(Model model, int width, int height, Options options);
}
