// Stand-in for firebase's RemoteMessage under its shrunk name: read from the message intent's extras.
package com.google.firebase.messaging;

import android.os.Bundle;

public class c {

    /** The message's notification part. */
    public static class a {
        private final String body;

        a(String body) {
            this.body = body;
        }

        /** The notification body. */
        public String a() {
            return body;
        }
    }

    private final Bundle extras;

    public c(Bundle extras) {
        this.extras = extras;
    }

    /** The sender. */
    public String a() {
        return extras.getString("from");
    }

    /** The notification, or null for a data message, which carries no notification part. */
    public a b() {
        String body = extras.getString("gcm.notification.body");
        return body == null ? null : new a(body);
    }
}
