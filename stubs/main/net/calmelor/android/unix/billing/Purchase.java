// Part of the Play billing stand-in (see BillingHelper): one paid purchase.
package net.calmelor.android.unix.billing;

public class Purchase {
    final String sku;
    private final String price;
    private final String developerPayload;

    public Purchase(String sku, String price, String developerPayload) {
        this.sku = sku;
        this.price = price;
        this.developerPayload = developerPayload;
    }

    public String getPrice() {
        return price;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }
}
