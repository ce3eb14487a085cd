package image.transcode;

import app.engine.Resource;

import load.Options;

/**
 * Turns a resource of one class into a resource of another.
 */
public interface ResourceTranscoder<Z, R> {

    Resource<R> transcode(Resource<Z> toTranscode, Options options);
}
