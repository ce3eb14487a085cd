/*
 * Receives location fixes, numeric error codes and last-known locations from a location source.
 */
package app.location;

import android.location.Location;

public interface LocationCallbacks {
	void onLocation(Location location);
	void onError(int code);
	void onLastLocation(Location location);
}
