// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push read from the messaging intent's
// extras (data keys, plus the "gcm.notification.*" keys of a notification payload).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras != null ? extras : new Bundle();
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        if (extras.containsKey("gcm.notification.title") || extras.containsKey("gcm.notification.body")) {
            return new Notification(extras.getString("gcm.notification.title"), extras.getString("gcm.notification.body"));
        }
        return null;
    }

    /**
     * This stub's Notification keeps only the title and body read from the "gcm.notification.*"
     * extras, whereas Firebase's RemoteMessage.Notification also offers others such as the icon,
     * tag, colour and click action.
     */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
