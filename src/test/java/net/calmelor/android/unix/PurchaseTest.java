package net.calmelor.android.unix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.calmelor.android.unix.billing.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.Socket;

/** In-app purchase through the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Test
    public void onlyAPaidPurchaseMakesThePremiumPlan() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            UnixApp.serverHost = "127.0.0.1";
            UnixApp.serverPort = Integer.toString(server.getLocalPort());
            AppRun.startGui();
            JsBridge cb = AppRun.bridge();
            assertTrue(UnixApp.inventoryLoaded);
            assertFalse(UnixApp.isPremium);

            // The service's client holds a connection to the server.
            Socket peer = AppRun.connected(UnixApp.backupCryptoClient, server);

            cb.purchaseDialog("monthly_premium_1");
            assertFalse(UnixApp.isPremium);
            assertEquals("", UnixApp.planType);
            assertTrue(AppRun.open(peer));

            cb.config_set("core", "uuid", "u1");
            UnixApp.billingHelper.addPurchase(new Purchase("monthly_premium_1", "4.99", "u1"));
            cb.purchaseDialog("monthly_premium_1");
            assertTrue(UnixApp.isPremium);
            assertEquals("monthly", UnixApp.planType);
            assertEquals("4.99", UnixApp.price);
            assertFalse(AppRun.open(peer));
        }
    }
}
