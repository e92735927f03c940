// Part of the Play billing stand-in (see BillingHelper): receives the store's purchases-updated
// broadcast and tells its listener.
package net.calmelor.android.unix.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BillingState extends BroadcastReceiver {

    public interface PurchaseListener {
        void onPurchaseUpdate();
    }

    private final PurchaseListener listener;

    public BillingState(PurchaseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onPurchaseUpdate();
    }
}
