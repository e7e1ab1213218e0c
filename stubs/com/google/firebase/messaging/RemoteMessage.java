/*
 * Stand-in for Firebase Cloud Messaging's message, read from the intent's extras: the
 * "gcm.notification.title" and "gcm.notification.body" extras make the notification part, every
 * other string extra is data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        Bundle bundle = extras == null ? new Bundle() : extras;
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Only "gcm.notification." keys are kept out of the data here, while Firebase's
            // RemoteMessage also leaves reserved keys such as "from" out of getData.
            if (value instanceof String && !key.startsWith("gcm.notification.")) data.put(key, (String) value);
        }
        String title = bundle.getString("gcm.notification.title");
        String body = bundle.getString("gcm.notification.body");
        notification = title == null && body == null ? null : new Notification(title, body);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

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
