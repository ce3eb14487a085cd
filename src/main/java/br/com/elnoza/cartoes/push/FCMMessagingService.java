/*
 * Handles Firebase Cloud Messaging pushes. A data payload is turned into its map string and passed
 * to storePushAndOpen, which saves it under "pushContent" in default shared preferences and
 * restarts MainActivity. onMessageReceived also works out a title and body, either from the
 * notification payload or by regex over the data string, and shows them through
 * NotificationHelper. handleIntent sends raw intents through the same store-and-open step after
 * the default handling.
 */
package br.com.elnoza.cartoes.push;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import br.com.elnoza.cartoes.MainActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import notification.NotificationHelper;

public class FCMMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Acts only on payloads that contain "custumerName". The regex unwraps an outer
     * "{extra_data=...}", so "{extra_data={a=1}}" becomes "{a=1}".
     */
    private void storePushAndOpen(String content) {
        if (content.contains("custumerName")) {
            content = content.replaceAll("\\{extra_data=(.*)\\}", "$1");
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("pushContent", content).apply();
            try {
                Intent intent = new Intent(this, MainActivity.class);
                // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK
                // replaces any existing task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finalize();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        Bundle extras = intent.getExtras();
        RemoteMessage message = new RemoteMessage(extras);
        if (!message.getData().isEmpty()) {
            storePushAndOpen(message.getData().toString());
        }
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

        }

        // Check if message contains a notification payload.
        String notificationBody = "";
        String notificationTitle = "Acme Pay";
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            Log.d(TAG, "Message Notification Title: " + remoteMessage.getNotification().getTitle());
            notificationBody = remoteMessage.getNotification().getBody();
            notificationTitle = remoteMessage.getNotification().getTitle();
            // A null or empty notification title falls back to the default title.
            if (notificationTitle == null || notificationTitle.length() <= 0) {
                notificationTitle = "Acme Pay";
            }
        }

        if (remoteMessage.getData() != null) {
            String data = remoteMessage.getData().toString();
            if (data.contains("title=")) {
                // Greedy matching takes the value of the last title key, up to a quote or closing
                // brace; for example, "{title=Hi}" gives "Hi".
                notificationTitle = data.replaceAll("(?s).*\"*title\"* *[:=] *\"*([^\"}]*)\"*.*", "$1");
            }
            if (data.contains("_sid=SFMC")) {
                notificationBody = data.replaceAll("(?s).*\"*alert\"* *[:=] *\"*([^\",]*)\"*.*", "$1");
            }
            storePushAndOpen(data);
        }

        // If no usable body was found (null or shorter than two characters), the extra_data value
        // from the data map is used instead.
        if(notificationBody == null || notificationBody.length() < 2) {
            String data = remoteMessage.getData().toString();
            notificationBody = data.replaceAll(".*\"*extra_data\"* *[:=] *\"*([^\"}]*)\"*.*", "$1");
        }
        NotificationHelper helper = new NotificationHelper(getApplicationContext());
        helper.show(notificationTitle, notificationBody );

    }

}
