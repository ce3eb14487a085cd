package load;

/**
 * The options of one load, handed on to model loaders and transcoders.
 */
public final class Options {
}
