package app.virtualid;

/**
 * Told the virtual id a session obtained.
 */
public interface VirtualIdListener {

    void onResult(VirtualIdResult result);
}
