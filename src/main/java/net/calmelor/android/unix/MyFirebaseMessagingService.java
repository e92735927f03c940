package net.calmelor.android.unix;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Each incoming message is only logged. Nothing else is done with it. A data message has no
     * notification part, so no body is logged.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyAndroidFCMService", "From: " + remoteMessage.getFrom());

        if (remoteMessage.getNotification() != null) {
            Log.d("MyAndroidFCMService", "Notification Message Body: " + remoteMessage.getNotification().getBody());
        }

    }

}
