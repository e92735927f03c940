package net.calmelor.android.unix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Job 14. It probes every address of the machine's subnets, so it runs only inside the network
 * namespaces that .ci/run makes (lan 10.231.7.1/24, its peer 10.231.7.2 with MAC -Dlan.peer.mac);
 * the plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LanDiscoveryTest {

    @Test
    public void discoveryFindsThePeer() throws Exception {
        AppRun.startGui();
        JsBridge cb = AppRun.bridge();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        String mac = System.getProperty("lan.peer.mac");

        assertEquals("10.231.7", cb.lanNET());
        cb.lanDiscovery("local");
        assertEquals("yes", cb.getStatus("land", "busy"));
        assertTrue(AppRun.await(() -> cb.getStatus("land", "busy").isEmpty()));
        String data = cb.getStatus("land", "data");
        System.out.println("land/data: " + data);
        String record = mac + "|" + new NetworkScanner().macToLinkLocal(mac) + "|10.231.7.2|";
        assertTrue(data, ("\n" + data).contains("\n" + record));

        assertTrue(AppRun.await(cb::SSDPReady));
        assertEquals("", cb.lanHostname("10.231.7.2"));
        cb.SSDPCleanup();
        assertFalse(cb.SSDPReady());
    }
}
