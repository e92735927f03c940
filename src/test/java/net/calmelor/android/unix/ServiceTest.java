package net.calmelor.android.unix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;

import vendor.VendorServer;

/** The background service, its public IP poll and its UI watchdog against the vendor server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private VendorServer server;
    private ActivityController<GUI> gui;
    private JsBridge cb;

    @Before
    public void start() throws Exception {
        server = AppRun.serve();
        gui = AppRun.startGui();
        cb = AppRun.bridge();
    }

    @After
    public void stop() throws Exception {
        AppRun.stop(gui);
        server.close();
    }

    @Test
    public void logsInThenStoresTheListenAnswers() throws Exception {
        cb.config_set("core", "uuid", "u1");
        cb.config_set("core", "aes_key", "k1");
        AppRun.startService();

        assertTrue(AppRun.await(cb::CReady));
        assertTrue(AppRun.await(() -> cb.config_get("core", "premium").equals("free")));
        assertEquals("{\"uuid\":\"u1\"}", cb.config_get("core", "account"));
        assertEquals("{}", cb.config_get("core", "nodes"));

        server.queue("u1", "CONSOLE", "{\"data\":\"uptime 3 days\"}", "");
        assertTrue(AppRun.await(() -> cb.console().equals("uptime 3 days")));
    }

    @Test
    public void deniedLoginClearsTheAccount() throws Exception {
        cb.config_set("core", "uuid", "u1");
        cb.config_set("core", "aes_key", "wrong");
        AppRun.startService();

        assertTrue(AppRun.await(() -> cb.config_get("core", "inited").equals("false")));
        assertEquals("", cb.config_get("core", "uuid"));
        assertFalse(cb.CReady());
    }

    @Test
    public void ipinfoQueryWritesCarrierAndAddresses() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("TestNet");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("10.0.0.5"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        cb.config_set("core", "uuid", "u1");
        cb.config_set("core", "aes_key", "k1");
        AppRun.startService();

        cb.status_set("realtime", "ipinfo", "query");
        assertTrue(AppRun.await(() -> !cb.status_get("realtime", "ipinfo").equals("query")));
        assertTrue(cb.status_get("realtime", "ipinfo"), cb.status_get("realtime", "ipinfo").startsWith("TestNet,10.0.0.5,127.0.0.1,"));
    }

    @Test
    public void staleHeartbeatRestartsGuiAndDestroysTheWebView() throws Exception {
        AppRun.startService();
        UnixApp.lastHeartbeat = (int) (System.currentTimeMillis() / 1000) - 30;

        assertTrue(AppRun.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(UnixApp.webView).wasDestroyCalled();
        }));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(GUI.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Watchdog: DeadLock Detected, Trying to restart ...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyedServiceEndsItsLoopsAndANewOneRunsItsOwn() throws Exception {
        ServiceController<service> first = AppRun.startService();
        assertTrue(AppRun.await(() -> loops() == 3));

        first.destroy();
        assertTrue(AppRun.await(() -> loops() == 0));
        Robolectric.buildService(service.class).create();
        assertTrue(AppRun.await(() -> loops() == 3));
    }

    /** The service's three worker loops now running, over every instance. */
    private static long loops() {
        return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace).anyMatch(frame ->
                frame.getClassName().equals(service.class.getName())
                        && frame.getMethodName().matches("runServerLoop|runWatchdog|pollPublicIps"))).count();
    }
}
