package net.calmelor.android.unix;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Each incoming message is only logged. Nothing else is done with it. A data message has no
     * notification part, so no body is logged.
     */
    @Override
    public void a(com.google.firebase.messaging.c a_remoteMessage) {
        Log.d("MyAndroidFCMService", "From: " + a_remoteMessage.a());

        if (a_remoteMessage.b() != null) {
            Log.d("MyAndroidFCMService", "Notification Message Body: " + a_remoteMessage.b().a());
        }

    }

}
