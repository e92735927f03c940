package net.calmelor.android.unix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Map;

import vendor.VendorServer;

/**
 * The host's part of a run: starts the vendor server stand-in on localhost with one account, points
 * the app at it, starts the app as Android would, enters the account as the page does and keeps it
 * running for -Dstart.seconds (default 20), printing the app's log. Run it with
 * `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        VendorServer server = new VendorServer("localhost", 0, Map.of("demo-uuid", "demo-key"));
        UnixApp.serverHost = "localhost";
        UnixApp.serverPort = Integer.toString(server.getPort());

        Robolectric.buildActivity(Main.class).setup();
        Intent gui = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(GUI.class, gui).setup();
        JsBridge bridge = (JsBridge) shadowOf(UnixApp.webView).getJavascriptInterface("CB");
        bridge.config_set("core", "uuid", "demo-uuid");
        bridge.config_set("core", "aes_key", "demo-key");
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(service.class, service).create();

        long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 20);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        server.close();
    }
}
