// Part of the Play billing stand-in (see BillingHelper): the purchases the store has recorded.
package net.calmelor.android.unix.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void add(Purchase purchase) {
        purchases.put(purchase.sku, purchase);
    }

    /** The purchase of the sku, or null when none is recorded. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
