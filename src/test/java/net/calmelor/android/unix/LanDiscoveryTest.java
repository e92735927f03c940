/*
 * Runs LAN discovery through the bridge on a Wi-Fi connection that Robolectric reports as
 * connected, then waits for the scan to end and looks for the peer's record in the status store.
 * The second test drives SsdpDiscoveryTask directly over two device locations, one refused and one
 * answered by a local HttpServer. It repeats the run to show that a failed fetch neither blocks
 * the next device nor leaves anything behind that breaks a second task.
 */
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

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

/**
 * LAN discovery. It probes every address of the machine's subnets, so it runs only inside the network
 * namespaces that .ci/run makes (lan 10.231.7.1/24, its peer 10.231.7.2 with MAC -Dlan.peer.mac);
 * the plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LanDiscoveryTest {

    /** Starts the app on a connected Wi-Fi network. */
    private static void startOnWifi() {
        // The GUI is started first, then the shadowed ConnectivityManager reports a connected
        // Wi-Fi network.
        AppRun.startGui();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void discoveryFindsThePeer() throws Exception {
        startOnWifi();
        JsBridge cb = AppRun.bridge();
        // The peer's MAC comes from a system property, since it differs per run.
        String mac = System.getProperty("lan.peer.mac");

        // lanNET gives the first three octets of the local /24 network.
        assertEquals("10.231.7", cb.lanNET());
        cb.lanDiscovery("local");
        // The busy flag is set before lanDiscovery returns and cleared when the scan ends, which
        // can take up to the 20 s await.
        assertEquals("yes", cb.getStatus("land", "busy"));
        assertTrue(AppRun.await(() -> cb.getStatus("land", "busy").isEmpty()));
        String data = cb.getStatus("land", "data");
        System.out.println("land/data: " + data);
        // A record line is MAC, link-local address, IPv4 address, then further fields; the leading
        // newline lets a match on the first line count too.
        String record = mac + "|" + new NetworkScanner().macToLinkLocal(mac) + "|10.231.7.2|";
        assertTrue(data, ("\n" + data).contains("\n" + record));

        assertTrue(AppRun.await(cb::SSDPReady));
        // Once SSDP is ready the peer still has no hostname, and SSDPCleanup makes SSDPReady false
        // again.
        assertEquals("", cb.lanHostname("10.231.7.2"));
        cb.SSDPCleanup();
        assertFalse(cb.SSDPReady());
    }

    @Test
    public void anUnreachableDeviceLeavesTheOthersDescribedAndThePortFree() throws Exception {
        startOnWifi();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] description = "<root><device><manufacturer>Acme</manufacturer><modelDescription>NAS</modelDescription></device></root>"
                .getBytes(StandardCharsets.UTF_8);
        http.createContext("/d.xml", exchange -> {
            exchange.sendResponseHeaders(200, description.length);
            exchange.getResponseBody().write(description);
            exchange.close();
        });
        http.start();
        String refused;
        // The socket is closed at once, so connections to its port are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            refused = "http://127.0.0.1:" + closed.getLocalPort() + "/d.xml";
        }
        String served = "http://127.0.0.1:" + http.getAddress().getPort() + "/d.xml";

        // Locations are kept in insertion order and keyed "ip#url", so the refused device is
        // fetched before the served one. The description's manufacturer and model description are
        // joined with a space under the served device's IP, on both runs.
        for (int run = 1; run <= 2; run++) {
            SsdpDiscoveryTask task = new SsdpDiscoveryTask();
            task.locations = new LinkedHashMap<>();
            task.locations.put("10.231.7.3#" + refused, refused);
            task.locations.put("10.231.7.4#" + served, served);
            task.doInBackground(null);
            assertTrue(task.finished);
            assertEquals("run " + run, "Acme NAS", task.devices.get("10.231.7.4"));
        }
        http.stop(0);
    }
}
