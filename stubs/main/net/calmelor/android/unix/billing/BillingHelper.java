// Stand-in for the Play store's in-app billing (a billing service, not rebuilt): setup succeeds, the
// inventory holds no purchase, and a purchase flow answers unpaid. Only a test's own call to
// addPurchase records a paid purchase; nothing in the app calls it.
package net.calmelor.android.unix.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class BillingHelper {

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    private final Inventory inventory = new Inventory();

    public BillingHelper(Context context, String publicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnSetupFinishedListener listener) {
        listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryListener listener) throws BillingException {
        listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK, "Inventory refreshed."), inventory);
    }

    /** Finishes at once: with the recorded purchase of the sku, else unpaid. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener,
                                   String payload) throws BillingException {
        Purchase purchase = inventory.getPurchase(sku);
        if (purchase == null) {
            listener.onPurchaseFinished(new BillingResult(BillingResult.UNPAID, "Unpaid: " + sku), null);
        } else {
            listener.onPurchaseFinished(new BillingResult(BillingResult.OK, "Success"), purchase);
        }
    }

    /** The stand-in opens no store screen, so it claims no activity result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** For a test only: records that the store was paid for this purchase. */
    public void addPurchase(Purchase purchase) {
        inventory.add(purchase);
    }
}
