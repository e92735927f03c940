package net.calmelor.android.unix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import vendor.VendorServer;

/** Test helper: starts the app as Start does, on UnixApp state that a previous test left behind. */
final class AppRun {

    /** Puts UnixApp's process-wide state back to that of a new process. */
    static void reset() {
        UnixApp.initialized = null;
        UnixApp.billingReady = false;
        UnixApp.inventoryLoaded = false;
        UnixApp.isPremium = false;
        UnixApp.planType = "";
        UnixApp.price = "";
        UnixApp.uiReady = false;
        UnixApp.serviceRunning = false;
        UnixApp.loggedIn = false;
        UnixApp.lastHeartbeat = 0;
        UnixApp.scanTask = null;
        UnixApp.clearPending();
    }

    /** The vendor server stand-in on localhost, knowing account u1 with key k1, with the app pointed at it. */
    static VendorServer serve() throws IOException {
        VendorServer server = new VendorServer("localhost", 0, Map.of("u1", "k1"));
        UnixApp.serverHost = "localhost";
        UnixApp.serverPort = Integer.toString(server.getPort());
        return server;
    }

    /** Main, then the GUI it starts. */
    static ActivityController<GUI> startGui() {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Main.class).setup();
        Intent gui = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(GUI.class, gui).setup();
    }

    /** The service GUI started, created. */
    static ServiceController<service> startService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(service.class, intent).create();
    }

    /** The bridge GUI registered on its WebView. */
    static JsBridge bridge() {
        return (JsBridge) shadowOf(UnixApp.webView).getJavascriptInterface("CB");
    }

    /** Waits up to 20 s for the condition; false when it never held. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }

    /** Has the client query the server (on 127.0.0.1), answered NOOP; returns the server's side of the connection. */
    static Socket connected(DProtocolClient client, ServerSocket server) throws Exception {
        AtomicReference<Socket> peer = new AtomicReference<>();
        Thread answer = new Thread(() -> {
            try {
                peer.set(server.accept());
                peer.get().getInputStream().read(new byte[4096]);
                peer.get().getOutputStream().write(new DProtocolClient("", "", "").buildPacket("NOOP", "{}", "", new byte[0]));
            } catch (Exception ignored) {
            }
        });
        answer.start();
        if (!client.query("APP", "{}", "")) {
            throw new IOException("no answer");
        }
        answer.join();
        return peer.get();
    }

    /** True when the peer is still connected after 300 ms of silence. */
    static boolean open(Socket peer) throws IOException {
        peer.setSoTimeout(300);
        try {
            return peer.getInputStream().read() != -1;
        } catch (SocketTimeoutException stillOpen) {
            return true;
        }
    }

    /** Pauses GUI as Android would and lets the service's loops see it. */
    static void stop(ActivityController<GUI> gui) throws InterruptedException {
        gui.pause();
        Thread.sleep(2500);
    }
}
