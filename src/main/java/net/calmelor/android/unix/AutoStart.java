package net.calmelor.android.unix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Any broadcast delivered here only logs and initializes UnixApp.
 */
public class AutoStart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("AUTO-START", "Broadcast");
        UnixApp.initialize(context);
    } // end onReceive

} // end AutoStart
