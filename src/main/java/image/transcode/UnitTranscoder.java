package image.transcode;

import app.engine.Resource;

import load.Options;

/**
 * The transcoder from a class to itself: hands back what it is given.
 */
final class UnitTranscoder<Z> implements ResourceTranscoder<Z, Z> {

    private static final UnitTranscoder<?> UNIT = new UnitTranscoder<>();

    @SuppressWarnings("unchecked")
    static <Z> ResourceTranscoder<Z, Z> get() {
        return (ResourceTranscoder<Z, Z>) UNIT;
    }

    @Override
    public Resource<Z> transcode(Resource<Z> toTranscode, Options options) {
        return toTranscode;
    }
}
