package app.registry;

/**
 * A model that is downloaded, whose components the registry provides.
 */
public interface RemoteModel {
}
