/*
 * Keeps an ordered list of transcoders keyed by decoded and transcoded class, and answers lookups
 * against it. If the target type is already assignable from the source, both lookups short-circuit
 * to the identity case without consulting the list. Otherwise entries are scanned in registration
 * order. Every method is synchronized on the registry, so registration and lookup do not
 * interleave.
 */
package image.transcode;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class TranscoderRegistry {
    private final List<TranscoderEntry<?, ?>> entries = new ArrayList<>();

    @NonNull
    @SuppressWarnings("unchecked")
    public synchronized <Z, R> ResourceTranscoder<Z, R> getTranscoder(
            @NonNull Class<Z> decodedClass, @NonNull Class<R> transcodedClass) {
        // Identity case: for example, asking for Bitmap to Object returns the shared
        // UnitTranscoder and ignores all registered entries.
        if (transcodedClass.isAssignableFrom(decodedClass)) {
            return (ResourceTranscoder<Z, R>) UnitTranscoder.get();
        }
        // The first matching entry in registration order wins. Registering a later entry for the
        // same pair never overrides an earlier one.
        for (TranscoderEntry<?, ?> entry : entries) {
            if (entry.matches(decodedClass, transcodedClass)) {
                return (ResourceTranscoder<Z, R>) entry.transcoder;
            }
        }
        // A failed lookup throws instead of returning null, which is why the method can be
        // @NonNull.
        throw new IllegalArgumentException(
                "No transcoder registered to transcode from "
                        + decodedClass
                        + " to "
                        + transcodedClass);
    }

    @NonNull
    public synchronized <Z, R> List<Class<R>> getTranscodeClasses(
            @NonNull Class<Z> decodeClass, @NonNull Class<R> transcodeClass) {
        // The list holds transcodeClass once for each matching entry. Two matching registrations
        // give it twice, and no match gives an empty list.
        List<Class<R>> transcodeClasses = new ArrayList<>();
        if (transcodeClass.isAssignableFrom(decodeClass)) {
            transcodeClasses.add(transcodeClass);
            return transcodeClasses;
        }

        for (TranscoderEntry<?, ?> entry : entries) {
            if (entry.matches(decodeClass, transcodeClass)) {
                transcodeClasses.add(transcodeClass);
            }
        }
        return transcodeClasses;
    }

    public synchronized <Z, R> void register(
            @NonNull Class<Z> decodedClass, @NonNull Class<R> transcodedClass,
            @NonNull ResourceTranscoder<Z, R> transcoder) {
        // No deduplication is done. Repeated pairs are kept in order.
        entries.add(new TranscoderEntry<>(decodedClass, transcodedClass, transcoder));
    }

    private static final class TranscoderEntry<Z, R> {
        private final Class<Z> decodedClass;
        private final Class<R> transcodedClass;
        final ResourceTranscoder<Z, R> transcoder;

        TranscoderEntry(
                @NonNull Class<Z> decodedClass, @NonNull Class<R> transcodedClass,
                @NonNull ResourceTranscoder<Z, R> transcoder) {
            this.decodedClass = decodedClass;
            this.transcodedClass = transcodedClass;
            this.transcoder = transcoder;
        }

        public boolean matches(
                @NonNull Class<?> decodedClass, @NonNull Class<?> transcodedClass) {
            // Matches when the registered source is the requested source or one of its supertypes,
            // and the requested target is the registered target or one of its supertypes. For
            // example, an entry for Bitmap to BitmapDrawable matches a request for Bitmap to
            // Drawable.
            return this.decodedClass.isAssignableFrom(decodedClass)
                    && transcodedClass.isAssignableFrom(this.transcodedClass);
        }
    }
}
