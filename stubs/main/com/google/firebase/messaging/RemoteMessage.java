// Stand-in for firebase's RemoteMessage: read from the message intent's extras.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {

    /** The message's notification part. */
    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        /** The notification body. */
        public String getBody() {
            return body;
        }
    }

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    /** The sender. */
    public String getFrom() {
        return extras.getString("from");
    }

    /** The notification, or null for a data message, which carries no notification part. */
    public Notification getNotification() {
        String body = extras.getString("gcm.notification.body");
        return body == null ? null : new Notification(body);
    }
}
