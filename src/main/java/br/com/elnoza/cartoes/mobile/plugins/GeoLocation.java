/*
 * Returns one location fix to the web layer, or an error once a fixed wait passes. execute checks
 * both location permissions first and, when either is missing, requests them and hands the call to
 * startPermissionRequest. For getLocation it subscribes to high-accuracy fused-location updates
 * and starts a thread that sleeps timeoutMillis. The location callback and the thread race for
 * locationReceived, and only the winner answers and removes the updates.
 */
package br.com.elnoza.cartoes.mobile.plugins;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;

import app.plugin.PluginPermissions;
import app.plugin.PluginService;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import log.AppLog;

public class GeoLocation extends PluginService {

    /**
     * Used both as the request's maximum wait and as the timer's sleep, in milliseconds.
     */
    int timeoutMillis = 3000;
    String logTag = "GeolocationPlugin";
    String[] requiredPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    LocationCallback locationCallback;
    /**
     * Claimed by whichever of the fix and the timer answers first; the other then sends nothing.
     */
    final AtomicBoolean locationReceived = new AtomicBoolean();

    public GeoLocation(Context context, WebView view, String serviceName) {
        super(context, view, serviceName);
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean execute(String action, String[] inputs) {

        AppLog.log(logTag, "We are entering execute");

        // Any action, getPermission included, goes through the permission request while a
        // permission is missing, and returns true.
        if (!hasPermission()) {
            PluginPermissions.requestPermissions(this, 0, requiredPermissions);
            this.startPermissionRequest(context, inputs, action);
            return true;
        }

        if (action.equals("getPermission")) {
            callBackController.sendOk();
            return true;
        }

        if (action.equals("getLocation")) {
            FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);

            // Request location updates

            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setMaxWaitTime(timeoutMillis);


            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);

                    // A null result sends an error without claiming locationReceived.
                    if (locationResult == null) {
                        callBackController.sendError();
                        return;
                    }

                    Double lat = locationResult.getLastLocation().getLatitude();
                    Double lng = locationResult.getLastLocation().getLongitude();
                    float speed = locationResult.getLastLocation().getSpeed();
                    double altitude = locationResult.getLastLocation().getAltitude();
                    double accuracy = locationResult.getLastLocation().getAccuracy();
                    Long timeStamp = locationResult.getLastLocation().getTime();

                    // The fields are read before the claim; a fix that loses the race is dropped
                    // without answering.
                    if (!locationReceived.compareAndSet(false, true)) {
                        return;
                    }
                    // The reply is JSON text assembled by hand, for example { "latitude": -23.5,
                    // "longitude": -46.6, ... }; the updates subscription is then removed.
                    callBackController.sendSuccessMessage("{ \"latitude\": " + lat + ", \"longitude\": " + lng + ", \"accuracy\": " + accuracy + ", \"altitude\":" + altitude + ", \"speed\": " + speed + ", \"timeStamp\": " + timeStamp + " }");

                    // Cleanup
                    fusedLocationProviderClient.removeLocationUpdates(locationCallback);
                }
            };

            fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);

            // Start a timer
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits the same timeoutMillis given to the request before checking
                        // whether a fix already answered.
                        Thread.sleep(timeoutMillis);

                        // If the fix already claimed the flag, the thread ends without sending;
                        // otherwise it stops the updates and sends the error below.
                        if (!locationReceived.compareAndSet(false, true)) return;

                        fusedLocationProviderClient.removeLocationUpdates(locationCallback);
                    } catch (InterruptedException e) {
                        callBackController.sendErrorMessage(e.getMessage());
                    }

                    callBackController.sendError();
                }
            }).start();
        }

        // Reached for getLocation and for any other action; getLocation answers later, from the
        // callback or the timer.
        return false;
    }

    /**
     * True only when every entry of requiredPermissions is granted; the first missing one returns
     * false.
     */
    public boolean hasPermission() {
        for (String p : requiredPermissions) {
            if (!PluginPermissions.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }

}
