package app.rewind;

/**
 * Gives data back from its start, each time it is asked.
 */
public interface Rewinder<T> {

    interface Factory<T> {
        Rewinder<T> build(T data);

        Class<T> getDataClass();
    }

    T rewindAndGet();

    void cleanup();
}
