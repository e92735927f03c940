/*
 * Starts the app through AppRun and calls the bridge registered as CB directly, as the page would.
 * The tests cover the config store and its file, the status store, hashes and one-time codes, and
 * device and session calls. The last test also checks the sockets of the crypto clients against a
 * local ServerSocket. Each test starts from reset UnixApp state, because startGui() calls
 * AppRun.reset().
 */
package net.calmelor.android.unix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimeZone;

/** The page's store, hash and device calls through CB. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void configStoreIsSavedByTheServiceOrClearedAtOnce() throws Exception {
        ActivityController<GUI> gui = AppRun.startGui();
        JsBridge cb = AppRun.bridge();
        File file = new File(app.getFilesDir(), "config_v2.xml");
        // The service is started because writing config_v2.xml is left to it, so without it
        // config_save would never reach the file.
        AppRun.startService();

        cb.config_set("core", "host", "web1");
        assertEquals("web1", cb.config_get("core", "host"));
        cb.config_del("core", "host");
        assertEquals("", cb.config_get("core", "host"));
        cb.config_set("core", "host", "web2");
        // config_set changes only memory; the file launch wrote still lacks the value.
        assertFalse(Files.readString(file.toPath()).contains("web2"));
        cb.config_save();
        // Saving happens off the test thread, so the file is polled for up to 20 s; a read that
        // fails while the file is being rewritten counts as not yet.
        assertTrue(AppRun.await(() -> {
            try {
                return Files.readString(file.toPath()).contains("<entry key=\"core_host\">web2</entry>");
            } catch (Exception notYet) {
                return false;
            }
        }));

        // With the GUI paused and the service loops given time to notice, config_clear still
        // empties both memory and file at once, even the version written at launch.
        AppRun.stop(gui);
        cb.config_clear();
        assertEquals("", cb.config_get("core", "version"));
        assertFalse(Files.readString(file.toPath()).contains("<entry"));
    }

    @Test
    public void statusStoreCalls() {
        AppRun.startGui();
        JsBridge cb = AppRun.bridge();
        // The setStatus/getStatus and status_set/status_get names reach the same store, so a value
        // written through one form reads back through the other.
        cb.setStatus("net", "gw", "10.0.0.1");
        assertEquals("10.0.0.1", cb.status_get("net", "gw"));
        cb.status_set("net", "dns", "10.0.0.53");
        assertEquals("10.0.0.53", cb.getStatus("net", "dns"));
        cb.delStatus("net", "gw");
        cb.status_del("net", "dns");
        // Deleted keys read back as empty strings, so the concatenation checks both deletes at
        // once.
        assertEquals("", cb.getStatus("net", "gw") + cb.status_get("net", "dns"));
        cb.status_set("core", "console", "Probe: 10.0.0.7");
        assertEquals("Probe: 10.0.0.7", cb.console());
    }

    @Test
    public void hashesAndOneTimeCodes() {
        AppRun.startGui();
        JsBridge cb = AppRun.bridge();
        // The digest is returned as uppercase hex.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", cb.MD5("abc"));
        String random = cb.RandomMD5();
        assertTrue(random.matches("[0-9A-F]{32}"));
        assertNotEquals(random, cb.RandomMD5());
        // Fixed inputs give a fixed code, so this form does not depend on the clock.
        assertEquals("E9C0F8B5", cb.TOTP("abc", "def"));

        // TOTP_TS is checked against the count of 120-second steps since the epoch, written as
        // eight uppercase hex digits with its characters sorted; for example step 0x0DCBA321 gives
        // "0DCBA321", sorted "0123ABCD". The next step is also accepted in case a boundary passes
        // between reading the clock here and the call.
        long step = System.currentTimeMillis() / 1000 / 120;
        String code = cb.TOTP_TS();
        char[] expected = String.format("%08X", step).toCharArray();
        char[] next = String.format("%08X", step + 1).toCharArray();
        Arrays.sort(expected);
        Arrays.sort(next);
        assertTrue(code, code.equals(new String(expected)) || code.equals(new String(next)));
    }

    @Test
    public void deviceAndSessionCalls() throws Exception {
        // The default zone is changed process-wide below, so it is kept and restored in finally.
        TimeZone zone = TimeZone.getDefault();
        try (ServerSocket server = new ServerSocket(0)) {
            // Set before startGui so the crypto clients created at launch point at this socket.
            UnixApp.serverHost = "127.0.0.1";
            UnixApp.serverPort = Integer.toString(server.getLocalPort());
            ActivityController<GUI> gui = AppRun.startGui();
            JsBridge cb = AppRun.bridge();

            assertEquals(Build.MANUFACTURER + " " + Build.MODEL, cb.whoami());
            // date takes epoch seconds as a string and formats them in the default zone: 86400 s
            // is one day, so UTC gives midnight of 2 January and GMT+02:00 gives 02:00.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            assertEquals("1970.01.02 00:00:00", cb.date("86400"));
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
            assertEquals("1970.01.02 02:00:00", cb.date("86400"));
            cb.buzz(30);
            assertEquals(30, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
            cb.speak("backup done");
            assertEquals("backup done", UnixApp.statusText);
            cb.TTS("disk full");
            assertEquals("disk full", UnixApp.statusText);

            // GUI() follows the activity's pause and resume.
            assertTrue(cb.GUI());
            gui.pause();
            assertFalse(cb.GUI());
            gui.resume();
            assertTrue(cb.GUI());

            // cycle_service drops the backup client's open connection; open() sees end of stream
            // and returns false.
            Socket backup = AppRun.connected(UnixApp.backupCryptoClient, server);
            cb.cycle_service();
            assertFalse(AppRun.open(backup));

            DProtocolClient client = UnixApp.cryptoClient;
            Socket query = AppRun.connected(client, server);
            backup = AppRun.connected(UnixApp.backupCryptoClient, server);
            // ABORT closes both connections and replaces UnixApp.cryptoClient with a new instance.
            cb.ABORT();
            assertFalse(AppRun.open(query));
            assertFalse(AppRun.open(backup));
            assertNotSame(client, UnixApp.cryptoClient);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
