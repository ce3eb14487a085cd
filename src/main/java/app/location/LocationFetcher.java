package app.location;

import app.crypto.GeoDistance;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.TimeUnit;

/**
 * Class to facilitate both platform and GMS location requests.
 */
public class LocationFetcher
{
    // Callbacks for the received location data and other cases
    private LocationCallbacks callback;
    /**
     * Number of fused samples stored in recentLocations. It is reset for each fused run and never
     * exceeds the array length, because writes happen only below it.
     */
    private int sampleCount;
    private Location bestLocation;
    private Location[] recentLocations;

    private Context context;
    private FusedLocationProviderClient fusedClient;
    private Handler handler;       // Stop updates after timeout expires
    private boolean requesting;
    private boolean fusedRun;      // Whether the running request is the fused one

    private Runnable timeoutRunnable;
    private LocationCallback fusedCallback;
    private LocationRequest locationRequest;

    // Platform location manager that manages location providers
    private LocationManager locationManager;
    private LocationListener platformListener;

    /**
     * Handles the responses to location requests using both platform and GMS services.
     * This constructor also initiates the attributes to handle responses from both those
     * location services.
     */
    public LocationFetcher(Context context, LocationCallbacks callback)
    {
        this.context = context;
        this.callback = callback;
        fusedClient = LocationServices.getFusedLocationProviderClient(context);
        // GMS location update request specifications
        locationRequest = new LocationRequest();
        // Both intervals are 1000 ms, so fixes arrive at most once per second. Only the first
        // three are stored.
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // A Handler made without arguments binds to the constructing thread's Looper. The
        // constructor must therefore run on a thread that has one, and the timeout runs there too.
        handler = new Handler();   // Used to perform an action after a given period
        requesting = false;        // Not requesting location updates yet

        // Runs on timeout: a platform run reports its best fix; a fused run reports an error if
        // no samples arrived, else the best sample
        timeoutRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (!fusedRun) {
                    if (getBestLocation() == null)
                        getCallback().onError(-3);
                    else
                        getCallback().onLocation(getBestLocation());
                }
                // This zero check must come before pickBestLocation, which divides by the sample
                // count.
                else if (getSampleCount() == 0)
                    getCallback().onError(-3);
                else {
                    // This may be null when no sample lies within 0.5 of the average, so
                    // onLocation can receive null.
                    Location location = pickBestLocation(getRecentLocations(), getSampleCount());
                    getCallback().onLocation(location);
                }
                stopUpdates();
            }
        };

        /**
         * Handles the incoming data coming from the Google Service fusion location provider.
         * It stores samples while there is room for them, so the best one can be picked on
         * timeout, and reports any sufficiently accurate location right away.
         */
        fusedCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                for (Location location : locationResult.getLocations()) {
                    if (location != null) {
                        // Only the first recentLocations.length samples are kept. Later samples
                        // are not stored, but the accuracy check below can still report them.
                        if (getSampleCount() < getRecentLocations().length) {
                            getRecentLocations()[nextSampleIndex()] = location;
                        }
                        // Accurate to within 50 m: report it and stop updating
                        if (Double.compare(location.getAccuracy(), 50.0f) <= 0) {
                            // Accuracy is a float widened for the comparison, so exactly 50
                            // qualifies.
                            callback.onLocation(location);
                            // stopUpdates also cancels the pending timeout, so the timeout path
                            // does not report this run a second time.
                            stopUpdates();
                        }
                    }
                }
            }
        };

        // Platform location manager
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        /**
         * Receives response from platform location service when requested. The new location
         * is kept as the current known location if it is better than that one.
         */
        platformListener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                // Platform fixes only update bestLocation. They never enter the sample array, and
                // are read back through getLastLocation.
                if (isBetterLocationFor(location, getBestLocation()))
                    setBestLocation(location);
            }

            // Unused provider callbacks
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
        };
    }

    /**
     * Checks the device Location Mode setting and gives the respective response
     * @return 1 if location is on, -4 if the mode is unavailable or unknown,
     *         -5 if location is off, -6 if location on battery saving mode
     */
    private int checkLocationMode(Context context)
    {
        int status;
        try {
            status = Settings.Secure.getInt(context.getContentResolver(),
                                            Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            // A missing LOCATION_MODE setting is reported as -4, the same code as an unknown mode.
            return -4;
        }
        switch (status) {
            // Only sensors-only and high-accuracy modes let an update request start. Battery
            // saving gives -6.
            case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                return -6;
            case Settings.Secure.LOCATION_MODE_OFF:
                return -5;
            case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
            case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                return 1;
            default:
                return -4;
        }
    }

    private int getSampleCount() { return sampleCount; }

    private Location getBestLocation() { return bestLocation; }

    private Location setBestLocation(Location location)
    { return this.bestLocation = location; }

    // Picks the best location among the collected samples
    private Location pickBestLocation(Location[] locations, int length)
    {
        return findBestLocation(locations, length);
    }

    /**
     * Averages the collected samples and returns the most accurate one lying close to
     * that average location.
     */
    private Location findBestLocation(Location[] locations, int length)
    {
        double avgLat = 0.0, avgLon = 0.0;
        for (int i = 0; i < length; ++i) {
            avgLat += locations[i].getLatitude();
            avgLon += locations[i].getLongitude();
        }
        // With length 0 both averages become NaN and the loop below does nothing, so the result is
        // null.
        avgLat /= length;
        avgLon /= length;

        double distance;
        Location resultLocation = null;
        // Starting at infinity lets the first candidate within range always be taken.
        double resultAccuracy = Double.POSITIVE_INFINITY;
        for (int i = 0; i < length; ++i) {
            // The 0.5 threshold is in whatever unit GeoDistance.haversineDistance returns.
            distance = GeoDistance.haversineDistance(avgLat, avgLon,
                                          locations[i].getLatitude(),
                                          locations[i].getLongitude());
            // If this data is within 0.5 of the average location, it might be a candidate
            if (Double.compare(distance, 0.5) < 0) {
                // Is it also the most accurate result among these candidates?
                if (Double.compare(locations[i].getAccuracy(), resultAccuracy) < 0) {
                    // The comparison is strict, so when accuracies tie the earlier sample is kept.
                    resultLocation = locations[i];
                    resultAccuracy = resultLocation.getAccuracy();
                }
            }
        }

        return resultLocation;
    }

    public LocationCallbacks getCallback() { return callback; }

    /**
     * @return true if it can be used to replace the current known location.False otherwise
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        if (location == null) {
            // A null location is never better
            return false;
        }
        // Ignore fixes older than five minutes
        long timeAgo = TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos()
                - location.getElapsedRealtimeNanos());
        // Age is measured on the elapsed-realtime clock, so wall-clock changes do not affect it.
        // 300000 ms is five minutes, and an older fix is rejected even when nothing is held yet.
        if (timeAgo > 300000L) {
            return false;
        }
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // This uses wall-clock getTime, unlike the age check above. Five minutes either way
        // decides the result before accuracy is looked at.
        boolean isSignificantlyNewer = timeDelta > 300000L;
        boolean isSignificantlyOlder = timeDelta < -300000L;
        boolean isNewer = timeDelta > 0;

        // A much newer fix wins, a much older one loses
        if (isSignificantlyNewer)
            return true;
        else if (isSignificantlyOlder)
            return false;

        // Use the more accurate location if times are close enough
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        // The cast truncates toward zero. For example, a new 12.9 against a best 12.1 gives 0.8,
        // which becomes 0, so it counts as neither more nor less accurate and a newer fix wins.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // For example, a new 150 against a best 20 gives a delta of 130. That is still accepted if
        // the fix is newer and from the same provider; a delta above 200 is not.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                                                    currentBestLocation.getProvider());

        // Determine location quality using better of many criteria
        if (isMoreAccurate)
            return true;
        else if (isNewer && !isLessAccurate)
            return true;
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
            return true;

        return false;
    }

    // Tells if both locations are from the same location provider
    private boolean isSameProvider(String provider, String otherProvider)
    {
        if (provider == null) {
            // Two null providers count as the same provider.
            return otherProvider == null;
        }
        return provider.equals(otherProvider);
    }

    private boolean isBetterLocationFor(Location location, Location currentBestLocation)
    {
        return isBetterLocation(location, currentBestLocation);
    }

    // Result container of the most recent results from the FusedLocation provider
    private Location[] getRecentLocations() { return recentLocations; }

    private int nextSampleIndex() { return sampleCount++; }

    /**
     * All updates are stopped first. The return is the best platform fix, which stays null if none
     * was accepted.
     */
    public Location getLastLocation()
    {
        stopUpdates();
        return getBestLocation();
    }

    public int requestLastLocation()
    {
        // The return of 1 only means the request was issued. The location arrives later, and both
        // a null location and a failure end in onError(-2).
        if (ContextCompat.checkSelfPermission(fusedClient.getApplicationContext(),
                   Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return -1;

        fusedClient.getLastLocation()
                   .addOnSuccessListener(new OnSuccessListener<Location>()
                   {
                       @Override
                       public void onSuccess(Location location)
                       {
                           if (location != null) {
                               getCallback().onLastLocation(location);
                           } else
                               getCallback().onError(-2);
                       }
                   })
                   .addOnFailureListener(new OnFailureListener()
                   {
                       @Override
                       public void onFailure(@NonNull Exception e)
                       {
                           getCallback().onError(-2);
                       }
                   });

        return 1;
    }

    /**
     * Requests for location updates from the Platform location service. This makes use of
     * the network and GPS location providers.
     */
    public int startPlatformUpdates(long timeout)
    {
        // Make sure we have permission to perform location updates
        int permission = ContextCompat.checkSelfPermission(context,
                                                            Manifest.permission.ACCESS_FINE_LOCATION);
        // The location mode is checked before permission, so -4, -5 and -6 take precedence over
        // -1.
        int locationModeStatus = checkLocationMode(context);
        switch (locationModeStatus) {
            case -5: return -5;
            case -6: return -6;
            case 1: break;
            default: return locationModeStatus;
        }
        if (permission != PackageManager.PERMISSION_GRANTED)
            return -1;

        /**
         * Get the last known location from the given location provider.
         * Keep it as the current known location if it is better than that one.
         */
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (isBetterLocation(location, getBestLocation()))
            setBestLocation(location);
        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (isBetterLocation(location, getBestLocation()))
            setBestLocation(location);

        /**
         * Request for updated locations from the location providers. Any new location obtained
         * will be filtered and saved only if it will be better than the current known location.
         */
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                                               platformListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                                               platformListener);

        // Run the timeout handling after the given timeout
        handler.postDelayed(timeoutRunnable, timeout);

        // This is set last so that stopUpdates removes everything registered above.
        fusedRun = false;
        requesting = true;
        return 1;
    }

    /**
     * Makes the location request using the Google Service fusion location provider.
     */
    public int startFusedUpdates(long timeout)
    {
        int permission = ContextCompat.checkSelfPermission(fusedClient.getApplicationContext(),
                                                            Manifest.permission.ACCESS_FINE_LOCATION);
        // Make sure we have permission to perform location updates
        int locationModeStatus = checkLocationMode(context);
        switch (locationModeStatus) {
            case -5: return -5;
            case -6: return -6;
            case 1: break;
            default: return locationModeStatus;
        }
        if (permission != PackageManager.PERMISSION_GRANTED)
            return -1;

        // Now initiate location updates from the google service fused location provider.
        recentLocations = new Location[3];
        sampleCount = 0;
        fusedClient.requestLocationUpdates(locationRequest, fusedCallback, null);

        /**
         * After the given timeout, it finds the most accurate location from the few recent
         * location results that is not an outlier. Outliers are location estimates that are
         * not within 0.5 of the average location of all the recent location results.
         */
        handler.postDelayed(timeoutRunnable, timeout);

        fusedRun = true;
        requesting = true;
        return 1;
    }

    /**
     * Stops the Platform location updates and Google Service Fusion location updates.
     * It is called once the location updates are received or timed out. Location updates
     * can be explicitly stopped, but it must be ensured that location updates should
     * eventually stop to save battery.
     */
    public void stopUpdates()
    {
        // Because of this guard, repeated calls do nothing. Both the platform and fused
        // registrations are removed, whichever was started.
        if (requesting) {
            locationManager.removeUpdates(platformListener);
            fusedClient.removeLocationUpdates(fusedCallback);
            // Cancels a timeout still pending after an early stop, so it cannot report later.
            handler.removeCallbacks(timeoutRunnable);
            requesting = false;
        }
    }
}
