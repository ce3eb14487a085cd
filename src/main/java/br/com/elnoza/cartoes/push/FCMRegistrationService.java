/*
 * Logs each refreshed Firebase messaging token and does nothing else with it.
 */
package br.com.elnoza.cartoes.push;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FCMRegistrationService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
        Log.d("FCMInstaceService", "Refreshed token: " + s);
    }

}
