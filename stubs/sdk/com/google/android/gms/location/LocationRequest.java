// Stand-in for Play services' LocationRequest: the update settings.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Priority, fastest interval and wait time are stored but never read, unlike Play services.
     */
    private int priority;
    private long interval = 1000;
    private long fastestInterval;
    private long maxWaitTime;

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        this.maxWaitTime = millis;
        return this;
    }

    long getInterval() {
        return interval;
    }
}
